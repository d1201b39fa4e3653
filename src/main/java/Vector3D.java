/**
 * Mutable three-component float vector. add and scale change this object in place, while the
 * static sum and divide build new vectors. length and distance return Euclidean magnitudes, so the
 * distance from (0, 0, 0) to (3, 4, 0) is 5. The index constants fix the x, y, z order shared by
 * toArray and the array constructor.
 */
public class Vector3D
{
    public static final byte COMPONENT_COUNT = 3;

    public static final byte X_INDEX = 0;
    public static final byte Y_INDEX = 1;
    public static final byte Z_INDEX = 2;

    private float x;
    private float y;
    private float z;

    public Vector3D()
    {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
    }

    public Vector3D( float x, float y, float z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3D( float[] components )
    {
        // A wrong-length array only prints a message, and the fields keep their default of 0.
        if ( components.length != 3 )
        {
            System.out.println( "Invavid arguments - tupla3D has an invalid length" );
        }
        else
        {
            x = components[ Vector3D.X_INDEX ];
            y = components[ Vector3D.Y_INDEX ];
            z = components[ Vector3D.Z_INDEX ];
        }
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public float getZ()
    {
        return z;
    }

    public void setX( float x )
    {
        this.x = x;
    }

    public void setY( float y )
    {
        this.y = y;
    }

    public void setZ( float z )
    {
        this.z = z;
    }

    public final void set( float x, float y, float z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float[] toArray()
    {
        // A new array is built on each call, so changing it leaves this vector untouched.
        float[] components = new float[ COMPONENT_COUNT ];

        components[ X_INDEX ] = x;
        components[ Y_INDEX ] = y;
        components[ Z_INDEX ] = z;

        return components;
    }

    public void add( Vector3D tuple )
    {
        // A null argument leaves the vector unchanged.
        if ( tuple != null )
        {
            this.x += tuple.x;
            this.y += tuple.y;
            this.z += tuple.z;
        }
    }

    public void scale( float scale )
    {
        this.x *= scale;
        this.y *= scale;
        this.z *= scale;
    }


    public static Vector3D sum( Vector3D tupla1, Vector3D tupla2 )
    {
        return new Vector3D( tupla1.x + tupla2.x, tupla1.y + tupla2.y, tupla1.z + tupla2.z );
    }


    public static final Vector3D divide( Vector3D tupla1, float f )
    {
        // The division still runs after the message, so f = 0 gives infinite or NaN components
        // under float rules.
        if ( f == 0 )
            System.out.println( "ERROR - Division by ZERO" );
        float x = tupla1.x / f;
        float y = tupla1.y / f;
        float z = tupla1.z / f;
        return new Vector3D( x, y, z );
    }

    public static final float length( Vector3D p1 )
    {
        return ( float )Math.sqrt( p1.x * p1.x + p1.y * p1.y + p1.z * p1.z );
    }


    public static final float distance( Vector3D p1, Vector3D p2 )
    {
        float dx = p1.x - p2.x;
        float dy = p1.y - p2.y;
        float dz = p1.z - p2.z;

        return ( float )Math.sqrt( dx * dx + dy * dy + dz * dz );
    }
}
