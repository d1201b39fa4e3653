/**
 * Counts the remaining hits for one weak point of an enemy and keeps progress as remaining over
 * total: 4 hits step through 0.75, 0.5, 0.25 and 0. step returns false at zero, and after reset(0)
 * progress stays at 1.
 */
public class CountdownTimer {
	
	private int enemyIndex, weakPointIndex, partType, remaining, total;
	private float progress;
	
	public CountdownTimer(int enemyIndex, int partType, int hits, int weakPointIndex){
		this.enemyIndex = enemyIndex;
		this.partType =  partType;
		this.weakPointIndex = weakPointIndex;
		reset(hits);
	}
	
	public int getEnemyIndex(){ return enemyIndex; }
	public int getWeakPointIndex(){ return weakPointIndex; }
	
	public void reset(int amount){
		remaining = total = amount;
		progress = 1.0f;
	}
	
	public float getProgress(){ return progress; }

	public int getPartType() {
		return partType;
	}
	

	public boolean step(){
		if(remaining > 0){
			remaining--;
			progress = (1.0f*remaining)/(1.0f*total);
			
		}
		
		return remaining == 0 ? false : true;
	}
}
