public class CountdownTimer {
	
	private int startValue, maxValue, endValue, remaining, total;
	private float progress;
	
	public CountdownTimer(int start, int end, int initial, int total){
		startValue = start;
		endValue =  end;
		maxValue = total;
		reset(initial);
	}
	
	public int getStartValue(){ return startValue; }
	public int getMaxValue(){ return maxValue; }
	
	public void reset(int amount){
		remaining = total = amount;
		progress = 1.0f;
	}
	
	public float getProgress(){ return progress; }

	public int getEndValue() {
		return endValue;
	}
	

	public boolean step(){
		if(remaining > 0){
			remaining--;
			progress = (1.0f*remaining)/(1.0f*total);
			
		}
		
		return remaining == 0 ? false : true;
	}
}
