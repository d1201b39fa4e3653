/**
 * Holds per-zone counts for one enemy in six slots (head, torso, two arms, two legs), filled from
 * a variant code, and consume lowers one zone and reports whether any remain. Codes outside 50 to
 * 54 leave the counts unchanged, so a new counter stays at zero.
 */
public class AmmoCounter {

	private int enemyIndex;
	private int[] counts;
	 
	public AmmoCounter(int enemyIndex, int variant){
		this.enemyIndex = enemyIndex;
		counts = new int[6];
		setType(variant);
	}
	
	public int getEnemyIndex(){ return enemyIndex; }
	
	public void setType(int type){
		switch(type){
		case 50:
			fill(1, 1, 1, 1);
			break;
		case 51:
			fill(1, 1, 2, 2);			
			break;
		case 52:
			fill(1, 2, 2, 2);	
			break;
		case 53:
			fill(1, 1, 2, 2);	
			break;
		case 54:
			fill(4, 4, 4, 4);
			break;
		}
	}
	
	private void fill(int head, int torso, int arms, int legs){
		for(int i = 0; i < 6; i++){
			switch(i){
			case 0:
				counts[i] = head;
				break;
			case 1:
				counts[i] = torso;
				break;
			case 2:
			case 3:
				counts[i] = arms;
				break;
			case 4:
			case 5:
				counts[i] = legs;
				break;
			}
		}
	}
	
	//Returns false if this is the last shoot
	public boolean consume(int zone){
		// Zones out of range and zones already at zero also return false.
		if(zone >= counts.length)
			return false;
		if(counts[zone] > 0)
			counts[zone]--;
		return counts[zone] > 0;
	}
}
