/**
 * Immutable record of a position (x, y, z), a yaw and a pitch angle and an integer duration, all
 * fixed once by the constructor and read only through getters; nothing here checks ranges or
 * interpolates between frames.
 */
public class Keyframe
{
    private float x;
    private float y;
    private float z;
    private float yaw;
    private float pitch;
    /**
     * Stored exactly as passed, with no sign or unit check.
     */
    private int duration;
    
    public Keyframe( float x, float y, float z, float yaw, float pitch, int duration )
    {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.duration = duration;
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

    public final float getYaw()
    {
    	  return yaw;
    }

    public final float getPitch()
    {
    	  return pitch;
    }

    public final int getDuration()
    {
    	  return duration;
    }
}
