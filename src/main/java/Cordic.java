/**
 * Computes trigonometric, hyperbolic, logarithm, exponential and division results with CORDIC
 * shift-and-add steps on a three-value vector of x, y and angle. Three private kernels (circular,
 * hyperbolic and linear) each run ITERATIONS steps. At each step they pick a direction either by
 * driving y toward zero (mode at or above zero) or by driving the angle toward zero (mode below
 * zero). The public functions seed the vector, run one kernel and read x, y or the angle; seeding
 * x with the inverse gain cancels the growth of the vector length. Angles are in degrees, as the
 * arcsine and arccosine forms combine results with 90 and 180.
 */
public class Cordic{
	public static final byte COORD_CIRCULAR = 0;
	public static final byte COORD_LINEAR = 1;
	public static final byte COORD_HYPERBOLIC = 2;
	public static final int ITERATIONS = 21;
	public static final double ATAN_TABLE[] = {45.0, 26.56505, 14.03624, 7.125016, 3.576334, 1.789911, 0.8951737, 0.4476142, 0.2238105, 0.1119057, 0.05595289, 0.02797645, 0.01398823, 0.006994114, 0.003497057, 0.001748528, 0.0008742642, 0.0004371321, 0.0002185661, 0.0001092830,0.00005464151};
	public static final double ATANH_TABLE[] = {0.5493061, 0.2554128, 0.1256572, 0.06258157, 0.03126018, 0.01562627, 0.007812659, 0.003906270, 0.001953127, 0.0009765628, 0.0004882813, 0.0002441406, 0.0001220703, 0.00006103516, 0.00003051758, 0.00001525879, 0.000007629395, 0.000003814697, 0.000001907349, 0.0000009536743, 0.0000004768372};
	/**
	 * These must follow the two tables, since static fields initialize in textual order and the
	 * gain functions read the tables.
	 */
	public static final double INV_HYPERBOLIC_GAIN = 1.0/hyperbolicGain();
	public static final double INV_CIRCULAR_GAIN = 1.0/circularGain();

	
	/**
	 * Each step shifts the pair by the halving factor and adds or subtracts the table angle; the
	 * pair's length grows by a fixed gain that is not divided out here.
	 */
	private static final void rotateCircular(double values[],double mode){
		double shift = 1.0;
		double v0 = values[0];
		double v1 = values[1];
		double v2 = values[2];
		for(int i=0;i<ITERATIONS;i++){
			double tmpv0;
			if (mode >= 0) {
				if (v1 < 0) {
					tmpv0 = v0 - shift * v1;
					v1 = v1 + shift * v0;
					v2 = v2 - ATAN_TABLE[i];
				} else {
					tmpv0 = v0 + shift * v1;
					v1 = v1 - shift * v0;
					v2 = v2 + ATAN_TABLE[i];
				}
			} else {
				if (v2 >= 0) {
					tmpv0 = v0 - shift * v1;
					v1 = v1 + shift * v0;
					v2 = v2 - ATAN_TABLE[i];
				} else {
					tmpv0 = v0 + shift * v1;
					v1 = v1 - shift * v0;
					v2 = v2 + ATAN_TABLE[i];
				}
			}
			v0 = tmpv0;
			shift = shift * 0.5;
		}
		values[0] = v0;
		values[1] = v1;
		values[2] = v2;
	}
	
	private static final void rotateHyperbolic(double values[],double mode){
		double shift = 0.5;
		double v0 = values[0];
		double v1 = values[1];
		double v2 = values[2];
		// counts down to the next step that is run twice (steps 3, 6, 9, ...)
		int repeatCounter = 3;
	  	for(int i=0;i<ITERATIONS;i++){
			for (int pass = 0; pass < 2; pass++) {
				double tmpv0;
				if (mode >= 0) {
					if (v1 < 0) {
						tmpv0 = v0 + shift * v1;
						v1 = v1 + shift * v0;
						v2 = v2 - ATANH_TABLE[i];
					} else {
						tmpv0 = v0 - shift * v1;
						v1 = v1 - shift * v0;
						v2 = v2 + ATANH_TABLE[i];
					}
				} else {
					if (v2 >= 0) {
						tmpv0 = v0 + shift * v1;
						v1 = v1 + shift * v0;
						v2 = v2 - ATANH_TABLE[i];
					} else {
						tmpv0 = v0 - shift * v1;
						v1 = v1 - shift * v0;
						v2 = v2 + ATANH_TABLE[i];
					}
				}
				
				v0 = tmpv0;
				// The break ends most steps after one pass; when the counter reaches zero it is
				// reset, and a second pass repeats the same shift and table entry.
				if (repeatCounter != 0) {
					repeatCounter--;
					break;
				}
				repeatCounter = 3;
			}
			shift = shift * 0.5;
		}	
		values[0] = v0;
		values[1] = v1;
		values[2] = v2;
	}
	
	/**
	 * v0 never changes; in the y-to-zero mode v2 collects the quotient v1/v0, whose size must stay
	 * below the sum of the shifts, just under 2.
	 */
	private static final void rotateLinear(double values[],double mode){
		double v0,v1,v2,shift;
		shift = 1.0;
		v0 = values[0];
		v1 = values[1];
		v2 = values[2];
	  	for(int i=0;i<ITERATIONS;i++){
			if (mode >= 0) {
				if (v1 < 0) {
					v1 = v1 + shift * v0;
					v2 = v2 - shift;
				} else {
					v1 = v1 - shift * v0;
					v2 = v2 + shift;
				}
			} else {
			   if (v2 >= 0) {
				   v1 = v1 + shift * v0;
				   v2 = v2 - shift;
			   } else {
				   v1 = v1 - shift * v0;
				   v2 = v2 + shift;
			   }
	       }
			shift = shift * 0.5;
		}	
		values[0] = v0;
		values[1] = v1;
		values[2] = v2;
	}
	
	private static final double divideCordic(double a,double b){
		double[] values = new double[3];
		values[0] = b;
		values[1] = a;
		values[2] = 0.0;
		rotateLinear(values,0.0);
		System.out.println("El resultado de dividir "+a+" entre "+b+" es : "+values[2]);
		return values[2];
	}
	
	private static final double circularGain(){
		double[]values = new double[3];
		values[0] = 1.0;
		values[1] = 0.0;
		values[2] = 0.0;
		// Starting from angle zero, the steps keep the angle near zero, so the final x is the
		// length growth of a unit vector, which is the gain.
		rotateCircular(values,-1.0);
		return values[0];
	}
		
	/**
	 * Rotating (1, value) until y is zero leaves the arctangent in the angle slot.
	 */
	public static final double atanCordic(double value){
		double[] values = new double[3];	
		values[0] = 1.0;				
		values[1] = value;	
		values[2] = 0.0;	
		rotateCircular(values,0.0);
		return values[2];
	}
	
	public static final double sinCosCordic(double value, double[] returnData) {
		double[] values = new double[3];
		values[0] = INV_CIRCULAR_GAIN;
		values[2] = value;
		values[1] = 0.0;
		rotateCircular(values,-1.0);
		// The cosine goes out through returnData[0], which needs at least one slot; the sine is
		// returned.
		returnData[0] = values[0];
		return values[1];
	}
	
	public static final double sinCordic(double value) {
		double[] values = new double[3];
		values[0] = INV_CIRCULAR_GAIN;
		values[2] = value;
		values[1] = 0.0;
		rotateCircular(values,-1.0);
		return values[1];
	}
	
	public static final double cosCordic(double value){
		double[] values = new double[3];
		values[0] = INV_CIRCULAR_GAIN;
		values[2] = value;
		values[1] = 0.0;
		rotateCircular(values,-1.0);
		return values[0];
	}
	
	public static final double tanCordic(double value){
		double[] values = new double[3];
		values[0] = INV_CIRCULAR_GAIN;
		values[2] = value;
		values[1] = 0.0;
		rotateCircular(values,-1.0);
		// the linear division takes quotients below 2: above 45 degrees, one over the cotangent (positive divisor)
		if(Math.abs(values[1]) > Math.abs(values[0])){
			if(values[1] < 0)
				return -1.0/divideCordic(values[0], -values[1]);
			return 1.0/divideCordic(values[0], values[1]);
		}
		return divideCordic(values[1], values[0]);
	}
	
	
	public static final double asinCordic(double value) {
		// Out-of-range input is printed about and returned unchanged.
		if(Math.abs(value)>1){
			System.out.println("Out of range parameter passed to asinCordic");
			return value;
		}
		if(Math.abs(value)<0.9)
			return atanCordic(value/MathUtils.squareRoot((float)(1-value*value)));
		else{	
			// Near plus or minus 1 the complement is used: for 0.95, sqrt(1-0.9025)/0.95 is about
			// 0.329, its arctangent is about 18.19, and 90-18.19 gives 71.81.
			if(value>0)
				return 90.0-atanCordic(MathUtils.squareRoot((float)(1-value*value))/value);
			else
				return -90.0-atanCordic(MathUtils.squareRoot((float)(1-value*value))/value);
		}
	}
	
	public static final double acosCordic(double value) {
		if(Math.abs(value)>1){
			System.out.println("Out of range parameter passed to acosCordic");
			return value;
		}
		// Near plus or minus 1 the angle comes from the small ratio sqrt(1-v*v)/v; for -0.95 that
		// is -0.329, so the result is 180-18.19 = 161.81.
		if(Math.abs(value)>0.9){
			if(value>0)
				return atanCordic(MathUtils.squareRoot((float)(1-value*value))/value);
			else{
				return 180.0+atanCordic(MathUtils.squareRoot((float)(1-value*value))/value);
			}
		}else
			return 90.0-atanCordic(value/MathUtils.squareRoot((float)(1-value*value)));	
	}
	
	
	private static final double hyperbolicGain(){
		double[] values = new double[3];
		values[0] = 1.0;
		values[1] = 0.0;
		values[2] = 0.0;
		rotateHyperbolic(values,-1.0);
		return values[0];
	}
	
	public static final double sinhCoshCordic(double value, double[] returnData) {
		double[] values = new double[3];
		values[0] = INV_HYPERBOLIC_GAIN;
		values[1] = 0.0;
		values[2] = value;
		rotateHyperbolic(values,-1.0);
		returnData[0] = values[0];
		return values[1];
	}
	
	public static final double tanhCordic(double value){
		double[] values = new double[3];
		values[0] = INV_HYPERBOLIC_GAIN;
		values[1] = 0.0;
		values[2] = value;
		rotateHyperbolic(values,-1.0);
		return divideCordic(values[1], values[0]);
	}
	
	/**
	 * Divides value by 1 through the linear kernel, so the result tracks value only while its size
	 * is below 2.
	 */
	public static final double linearQuotient(double value) {
		double[] values = new double[3];
		values[0] = 1.0;
		values[1] = value;
		values[2] = 0.0;
		rotateLinear(values,0.0);
		return values[2];
	}
	
	public static final double logCordic(double value){
		double[] values = new double[3];
		// Vectoring (v+1, v-1) yields the inverse hyperbolic tangent of (v-1)/(v+1), which is half
		// the natural logarithm of v, hence the doubling; v = 1 gives y = 0 and a result near 0.
		values[0] = value + 1.0;
		values[1] = value - 1.0;
		values[2] = 0.0;
		rotateHyperbolic(values,0.0);
		return 2.0*values[2];
	}
	
	public static final double expCordic(double value) {
		double[] values = new double[3];
		values[0] = INV_HYPERBOLIC_GAIN;
		values[1] = 0.0;
		values[2] = value;
		rotateHyperbolic(values,-1.0);
		// Cosh plus sinh equals e raised to value.
		return values[1]+ values[0];
	}
}
