public class Countdown {
	private int duration, remaining;
	
	public Countdown(int time){
		duration = time;
		setRemaining(1);
	}

	
	public int getDuration() {
		return duration;
	}
	
	public void setRemaining(int amount){
		remaining = amount;
	}
	
	public boolean tick(){
		if(remaining > 0)
			remaining--;
		
		return remaining == 0 ? false : true;
	}
}
