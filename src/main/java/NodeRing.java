/**
 * Keeps SceneActor nodes in two doubly linked chains: an active one from head to tail, and a chain
 * of taken nodes from firstRemoved to lastRemoved. In both chains getPrevious points toward the
 * tail end and getNext toward the head end. takeHead moves the active head onto the end of the
 * taken chain, and append unlinks a node from wherever it sits and adds it after the active tail.
 */
public class NodeRing
{
	private static final int MIN_NODES = 2;

	private SceneActor head;
	private SceneActor tail;
	private SceneActor firstRemoved;
	private SceneActor lastRemoved;

	public NodeRing( SceneActor[] nodes )
	{
		// A null array or fewer than two nodes leaves every pointer null, so takeHead then returns
		// null.
		if ( nodes == null || nodes.length < MIN_NODES )
		{
			return;
		}

		head = nodes[ 0 ];
		tail = nodes[ nodes.length - 1 ];

		// For A, B, C this gives A.previous = B, B.previous = C and C.previous = null, with next
		// running the other way.
		for ( int i = 0; i < nodes.length; i++ )
		{
			if ( i < ( nodes.length - 1 ) )
			{
				nodes[ i ].setPrevious( nodes[ i + 1 ] );
			}
			else
			{
				nodes[ i ].setPrevious( null );
			}

			if ( i > 0 )
			{
				nodes[ i ].setNext( nodes[ i - 1 ] );
			}
			else
			{
				nodes[ i ].setNext( null );
			}
		}
	}

	public final SceneActor takeHead()
	{

		if ( head != null )
		{

			if ( head.getPrevious() != null )
			{
				head.getPrevious().setNext( null );
			}

			SceneActor nextHead = head.getPrevious();
			head.setPrevious( null );

			if ( lastRemoved != null )
			{
				head.setNext( lastRemoved );
				lastRemoved.setPrevious( head );
			}

			lastRemoved = head;

			if ( firstRemoved == null )
			{
				firstRemoved = head;
			}

			// When the only active node is taken, nextHead is also null, so both ends of the
			// active chain end up null.
			if ( tail == head )
			{
				tail = null;
			}

			SceneActor resultado = head;
			head = nextHead;

			return resultado;
		}
		return null;
	}

	public final void append( SceneActor sceneObject )
	{

		if ( sceneObject.getNext() != null )
		{
			sceneObject.getNext().setPrevious( sceneObject.getPrevious() );
		}

		if ( sceneObject.getPrevious() != null )
		{
			sceneObject.getPrevious().setNext( sceneObject.getNext() );
		}

		// Checked before the node's own links are cleared, because the replacement is read from
		// those links.
		if ( firstRemoved == sceneObject )
		{
			firstRemoved = sceneObject.getPrevious();
		}

		if ( lastRemoved == sceneObject )
		{
			lastRemoved = sceneObject.getNext();
		}

		sceneObject.setPrevious( null );

		if ( head == null )
		{
			head = sceneObject;
			head.setNext( null );
		}

		if ( tail != null )
		{
			sceneObject.setNext( tail );
			tail.setPrevious( sceneObject );
		}
		else
		{
			sceneObject.setNext( null );
		}
		
		tail = sceneObject;
	}

	public final SceneActor getFirstRemoved()
	{
		return firstRemoved;
	}
}
