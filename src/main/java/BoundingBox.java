/*
 * Keeps an axis-aligned box as min and max corners, which extend grows one point at a time.
 * fromMesh reads a mesh's scale and vertex positions. fromVertices places each vertex using the
 * given position and Y rotation, extends the box with it, then caches the midpoint with
 * updateCenter. transformCenter reads that cached center, so updateCenter must run before it.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class BoundingBox
{   
    /**
     * min starts at this value and max at its negative, so the first extend sets both corners.
     */
    private static final float LARGE_VALUE = 1.0E37F;
    
    private Vector3D center;
    private Vector3D min;
    private Vector3D max;
    
    public BoundingBox()
    {   
    	min = new Vector3D(BoundingBox.LARGE_VALUE, BoundingBox.LARGE_VALUE, BoundingBox.LARGE_VALUE);
    	max = new Vector3D(-BoundingBox.LARGE_VALUE, -BoundingBox.LARGE_VALUE, -BoundingBox.LARGE_VALUE);
    }
    
    public final Vector3D getMin(){
    	return min;
    }
    
    public final Vector3D getMax(){
    	return max;
    }
    
	public final void reset(){
		if(min != null && max != null){
			min.setX(BoundingBox.LARGE_VALUE);
            min.setY(BoundingBox.LARGE_VALUE);
            min.setZ(BoundingBox.LARGE_VALUE);
            max.setX(-BoundingBox.LARGE_VALUE);
            max.setY(-BoundingBox.LARGE_VALUE);
            max.setZ(-BoundingBox.LARGE_VALUE);
		}
	}
	
	public final void updateCenter(){
		center = computeCenter();
	}
	
	/**
	 * Multiplies the row-major matrix from Transform.get by the column vector (cx, cy, cz, 1) and
	 * keeps the first three results, without dividing by the fourth.
	 */
	public final Vector3D transformCenter(Transform transform){
		float[] matrix = new float[16];
		float[] point = new float[4];
		point[0] = center.getX();
		point[1] = center.getY();
		point[2] = center.getZ();
		point[3] = 1.0f;
		
		// Load matrix
		transform.get(matrix);
		
		float[] result = MathUtils.multiplyMatrices(matrix, point, 4, 4, 4, 1);
		
		return new Vector3D(result[0], result[1], result[2]);
	}
	
	public final Vector3D computeCenter(){
		return Vector3D.divide(Vector3D.sum(min,max),2.0f);
	}
	
	public void extend(Vector3D point){
		if(point != null){
			if(point.getX() < min.getX())
				min.setX(point.getX());
			
			if(point.getX() > max.getX())
				max.setX(point.getX());
			
			if(point.getY() < min.getY())
				min.setY(point.getY());
			
			if(point.getY() > max.getY())
				max.setY(point.getY());
			
			if(point.getZ() < min.getZ())
				min.setZ(point.getZ());
			
			if(point.getZ() > max.getZ())
				max.setZ(point.getZ());
		}
	}
	
	public void extend(float x, float y, float z){
	
		if(x < min.getX())
			min.setX(x);
		
		if(x > max.getX())
			max.setX(x);
		
		if(y < min.getY())
			min.setY(y);
		
		if(y > max.getY())
			max.setY(y);
		
		if(z < min.getZ())
			min.setZ(z);
		
		if(z > max.getZ())
			max.setZ(z);
	}
	
	public static final BoundingBox fromMesh(Mesh mesh, float posX, float posY, float posZ, float rotY) 
	{
		float[] scale = new float[3];
		
		if(mesh != null)
		{
			mesh.getScale(scale);
			
			return fromVertices (mesh.getVertexBuffer(),scale, posX, posY, posZ, rotY);
		}
		else 
			return null;
	}
	
	private static final BoundingBox fromVertices(VertexBuffer vertexBuffer,float[] scale, float posX, float posY, float posZ, float rotY)
	{
		float[] bias = new float[4];
		// bias receives the position array's scale in slot 0 and its x, y, z bias in slots 1 to 3.
		VertexArray vertices = vertexBuffer.getPositions(bias);

		Transform worldToLocal = new Transform();
		worldToLocal.setIdentity();
		// Built as translate, then rotate, then scale, so each vertex is scaled first, turned rotY
		// degrees about Y, then moved; the mesh scale multiplies both the bias and the position
		// scale.
		worldToLocal.postTranslate (bias[1] * scale[0] + posX, bias[2] * scale[1] + posY, bias[3] * scale[2] + posZ);
		worldToLocal.postRotate (rotY, 0.0F, 1.0F, 0.0F);
		worldToLocal.postScale (bias[0] * scale[0], bias[0] * scale[1], bias[0]
		                                                                     * scale[2]);

		
		float[] verticesArray = new float[vertexBuffer.getVertexCount() * 4];
		
		// With true, each vertex is written as four floats x, y, z, w, which is why the array
		// holds four per vertex.
		worldToLocal.transform(vertices, verticesArray, true);
		
		BoundingBox bbox = new BoundingBox();
		bbox.reset();
		
		float x = 0.0f, y = 0.0f, z = 0.0f;
		
		for(int i = 0; i < verticesArray.length; i++)
		{
			
			switch(i%4){
			
			case 0:
				x = verticesArray[i];
				break;
				
			case 1:
				y = verticesArray[i];
				break;
				
			case 2:
				z = verticesArray[i];
				break;
				
			// Slot 3 ends a vertex, so the box grows once per vertex with the three values just
			// read.
			default:
				bbox.extend(x, y, z);
				break;		
			}
			
		}
		
		bbox.updateCenter();
		
		return bbox;
	}
}
