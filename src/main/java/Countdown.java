/**
 * Counts down from 1 by default; tick lowers remaining toward zero and returns false once it is
 * zero.
 */
public class Countdown {
	private int enemyIndex, remaining;
	
	public Countdown(int enemyIndex){
		this.enemyIndex = enemyIndex;
		setRemaining(1);
	}

	
	public int getEnemyIndex() {
		return enemyIndex;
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
