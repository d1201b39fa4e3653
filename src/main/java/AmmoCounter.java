public class AmmoCounter {

	private int capacity;
	private int[] counts;
	 
	public AmmoCounter(int capacity, int ammoType){
		this.capacity = capacity;
		counts = new int[6];
		setType(ammoType);
	}
	
	public int getCapacity(){ return capacity; }
	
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
	
	private void fill(int w, int x, int y, int z){
		for(int i = 0; i < 6; i++){
			switch(i){
			case 0:
				counts[i] = w;
				break;
			case 1:
				counts[i] = x;
				break;
			case 2:
			case 3:
				counts[i] = y;
				break;
			case 4:
			case 5:
				counts[i] = z;
				break;
			}
		}
	}
	
	//Returns false if this is the last shoot
	public boolean consume(int level){
		if(level >= counts.length)
			return false;
		if(counts[level] > 0)
			counts[level]--;
		return counts[level] > 0;
	}
}
