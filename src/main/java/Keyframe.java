public class Keyframe
{
    private float x;
    private float y;
    private float z;
    private float w;
    private float speed;
    private int frames;
    
    public Keyframe( float x, float y, float z, float w, float speed, int frames )
    {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.speed = speed;
            this.frames = frames;
    }

    public final float getX()
    {
    	  return x;
    }

    public final float getY()
    {
    	  return y;
    }

    public final float getZ()
    {
    	  return z;
    }

    public final float getW()
    {
    	  return w;
    }

    public final float getSpeed()
    {
    	  return speed;
    }

    public final int getFrames()
    {
    	  return frames;
    }
}
