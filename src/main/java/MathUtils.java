/*
 * Static math helpers: random numbers, angle wrapping and direction vectors, row-major matrix
 * products, ellipse tests, and iterative power, exp, log and root approximations built on power.
 * projectToScreen maps a point to pixel coordinates through a camera projection and the inverse of
 * a world transform.
 */
import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class MathUtils 
{
	public static final int DEFAULT_LIMIT = 100;
	public static final double EPSILON = 1.0e-9;
	
	public static final float PI =  3.14159265359F;
	public static final float DEG_TO_RAD = 0.01745329251F;
	public static final float RAD_TO_DEG = 57.29577951F;
	public static final float TWO_PI = 2.0f * PI;
	public static final float HALF_PI = 0.5f * PI;
	public static final float INV_PI = 1.0f / PI;
	public static final float INV_TWO_PI = 1.0f / TWO_PI;
	
	private static Random random = new Random(System.currentTimeMillis());
	public static final int HALF_RANGE = Integer.MAX_VALUE/2;
	
	public static final int randomInt(int a, int b){
		return Math.abs(random.nextInt())%(b - a + 1) + a;
	}
	
	public static final float randomSigned(){
		// A draw from 0 to Integer.MAX_VALUE-1, minus HALF_RANGE, is centred on zero, so dividing
		// by HALF_RANGE gives a value from -1 to 1.
		return (1.0F*(random.nextInt(Integer.MAX_VALUE)-HALF_RANGE)) / (1.0F*HALF_RANGE);
	}
	
	/**
	 * Angles are in radians. The result always has unit length, and theta = phi = 0 gives (0, 0,
	 * 1).
	 */
	public static final Vector3D fromAngles(float theta, float phi){
		float x = (float) (-Math.sin(phi) * Math.cos(theta));
		float y = (float) Math.sin(theta);
		float z = (float) (Math.cos(theta) * Math.cos(phi));
		
		return new Vector3D(x,y,z);
	}
	
	/**
	 * Multiplying an r1×c1 by an r2×c2 row-major array gives r1×c2 entries; if the inner sizes
	 * differ, it prints a message and returns null.
	 */
	public static final float[] multiplyMatrices(float[] m1, float[] m2, int r1, int c1, int r2, int c2){
		if(c1 != r2){
			System.out.println("We cannot multiply the matrices passed as argument");
			return null;
		}
		
		int M = r1;
		int N = c1;
		int p = c2;
		float[] res = new float[M*p];
		
		for(int i = 0; i < res.length; i++)
			res[i] = 0.0f;
		
		for(int i = 0; i < M; i++)
			for(int j = 0; j < p; j++)
				for(int k = 0; k < N; k++)
					res[i*p+j] += m1[i*N+k]*m2[k*p+j];		
		
		return res;
	}
	
	/**
	 * Shifts by PI, removes whole turns with floor and shifts back, giving a value in [-PI, PI);
	 * for example, 4 becomes 4 - 2PI, about -2.283.
	 */
	public static final float wrapAngle(float f) {
        return ((float) (f + MathUtils.PI - Math.floor((f + MathUtils.PI) * INV_TWO_PI) * MathUtils.TWO_PI) - MathUtils.PI);
    }
	
	public static boolean isInsideEllipse(int x, int y, int centerX, int centerY, int rx, int ry){
		if(power(x - centerX,2)/power(rx,2) + power(y - centerY,2)/power(ry,2) <= 1.0)
			return true;
		return false;
	}
	
	/**
	 * ry scales both axes, so this tests a ring: the normalized squared distance must lie between
	 * 0.91 and 1. With ry = 10, an offset of 9.6 passes and 9.5 fails.
	 */
	public static boolean isInsideEllipseBand(int x, int y, int centerX, int centerY, int ry){
		double band = 0.09;
		double val1 = power(x - centerX,2)/power(ry,2);
		double val2 = power(y - centerY,2)/power(ry,2);
		if(val1 + val2 <= 1.0 && val1 + val2 >= 1.0 - band)
			return true;
		return false;
	}
	
	/**
	 * Binary exponentiation: each set bit of |pow| multiplies result by the current square, or
	 * divides it when pow is negative; power(3, 5) gives 3 times 81 = 243.
	 */
	public static final double power(double base, int pow){
		double result = 1.0;
		
		if(pow < 0){
			for(int x = -pow;;){
				if((x & 1) != 0)
					result /= base;
				if((x >>= 1) == 0)
					break;
				base *= base;
			}
			
		}
		else{
			for(int x = pow;;){
				if((x & 1) != 0)
					result *= base;
				if((x >>= 1) == 0)
					break;
				base *= base;
			}
		}
		
		return result;
	}
	
	/**
	 * Sums the Taylor series of e^|base| until successive partial sums differ by at most 1e-6,
	 * then takes the reciprocal for a negative base.
	 */
	public static final double exp(float base){
		double epsilon = 1.0e-6;
		
		double absoluteBase = Math.abs(base);
		boolean isNegative = base < 0;
		
		if(base == 0.0f)
			return 1.0;
		
		if(base == 1.0f)
			return Math.E;

		double previous = 1.0, term=absoluteBase;
		int i = 1;
		double iFactorial = 1.0;
		
		double result = previous + term / iFactorial;
		
		while(Math.abs(result - previous) > epsilon)
		{
			previous = result;
			term *= absoluteBase;
			i++;
			iFactorial *= i;
			
			result = previous + term / iFactorial;
		}
		
		return isNegative ? 1.0/result : result;
	}
	
	public static final double naturalLog(double base){
		double epsilon = 1.0e-6;
		
		if(base <= 0.0){
			System.out.println("Argument incorret");
			return base;
		}
		
		if(base == 1.0)
			return 0.0;
		
		if(base == Math.E)
			return 1.0;
		
		double result = 0.0;
		// Uses the series ln x = 2(t + t³/3 + t⁵/5 + ...) with t = (x-1)/(x+1); inside the loop,
		// term holds the previous partial sum for the stop test.
		double term = (base-1.0) / (base + 1.0);
		result = term;
		
		double squaredTerm = power(term, 2);
		double iPower = term * squaredTerm;
		int i = 3;
		
		result += iPower/(1.0*i);
		
		while(Math.abs(result-term) > epsilon){
			term = result;
			i += 2;
			iPower *= squaredTerm;
			result += iPower/(1.0*i);
		}
		
		return 2.0 * result;
	}
	
	public static final double logBase(int base, double x){
		if(base <= 0 | x <= 0.0){
			System.out.println("Incorrect parameters");
			return x;
		}
		
		return naturalLog(x)/naturalLog(1.0*base);
	}
	
	public static final double nthRoot(int n, float target){
		int max_iterations = 100;
		double epsilon = 1.0e-9;
		
		if(target == 0)
			return 0;
		
		// Newton's method on x^n - target, starting at target/2 and stopping when a step moves at
		// most 1e-9 or after 100 steps.
		double result = 0.5 * target;
		double xn;
		
		for(int i = 0; i < max_iterations; i++){
			xn = result;
			result = xn - (power(xn,n) - target) / (n*power(xn,n-1));
			
			if(Math.abs(result-xn) <= epsilon)
				return result;
		}
		
		return result;
	}
	
	public static final double squareRoot(float target){
		return nthRoot(2, target);
	}
	
	
	// Integer square root, set bit by bit from the highest of 8 bits down
	public static final int integerSqrt(int n) {
		int b = 8, y = 0;
		for (int i = 1; i <= b; i++) {

			y += 0x80 >> (i - 1);

			if (y * y > n) {
				y -= 0x80 >> (i - 1);
			}
		}
		return y;
	}
	
	public static int lerpInt(int a, int b, float alpha){
		if(alpha <= 0){
			return a;
		} else if(alpha >= 1){
			return b;
		} else {
			return (int) (a + alpha * (b - a));
		}
	}

	public static float lerp(float a, float b, float alpha){
		if(alpha <= 0){
			return a;
		} else if(alpha >= 1){
			return b;
		} else {
			return a + alpha * (b - a);
		}
	}
	
	/**
	 * The screen is fixed at 176 by 149 pixels. Normalized x and y from -1 to 1 map to 0..w and
	 * h..0, so up is row 0, and point is transformed in place.
	 */
	public static int[] projectToScreen(float[] point, Camera camera, Transform world){
		int w = 176;
		int h = 149;
		
		int[] result = new int[2];
		
		Transform t = new Transform(world);
		t.invert();
		
		Transform c = new Transform();
		camera.getProjection(c);
		c.postMultiply(t);
		c.transform(point);
		
		float wInv = 1.0f / point[3];
		
		float xProj = point[0]*wInv;
		float yProj = point[1]*wInv;
		
		result[0] = (int) (0.5f*xProj*w + w/2);
		result[1] = (int) (-0.5f*yProj*h + h/2);
		
		return result;
	}
}
