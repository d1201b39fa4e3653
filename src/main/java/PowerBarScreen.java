/*
 * Shows a full-screen loading screen with a title text and a bar that fills with bullet images as
 * advance is called. setStepCount must be given a total first, since the fill fraction is
 * currentStep divided by maxSteps. run repaints about every 20 ms until more than 500 ms have
 * passed since the step that filled the bar. It then drops the images and title and calls
 * SniperMIDlet.loadingFinished. The first paint draws the background, title and empty bar, and
 * each later paint draws only the bullets, and only when advance has flagged a change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PowerBarScreen extends Canvas implements Runnable
{      
    /**
     * Total number of steps; only the advance call that makes currentStep equal to it starts the
     * reveal delay.
     */
    private  int maxSteps;        
    private  int currentStep;
    
    private int filledBullets;
    
    private boolean firstPaint;
    private boolean running;
    
    /**
     * Set by advance and cleared by drawBullets, so the bullets are redrawn once per change.
     */
    private boolean needsRepaint;
    
    private Image emptyBar;
    private Image bulletBar;
    
    private static final int BORDER = 4;
    
    private String title;
    
    private static final int PANEL_HEIGHT = 126;
    
    private static final int  LABEL_Y = 29;
    private static final int EMPTY_BAR_X = 25;
    private static final int TEXT_X = 10;
    private static final int EMPTY_BAR_Y = 166;

    private static final int BULLET_X = 27;
    private static final int BULLET_Y = 169;

    
    private static final int TEXT_Y = 10;
    private static final int TEXT_PADDING = 10;
    private static final int TEXT_INSET = 10;
    
    private static final int SPARE_HEIGHT = 120;
	
    private static final int BAR_STEPS = 24;

    /**
     * 156 pixels: the 176-pixel width filled in paint, less 10 on each side.
     */
    private static final int TEXT_W = 176 - 2*TEXT_PADDING;
    
    private static final int TEXT_H = 156;
    
    private static final int HINT_X = 10;
    private static final int HINT_Y = 10;
    
    //tiempo espera
    private static final long REVEAL_DELAY_MS = 500;
    /**
     * Clock time of the final step, which checkRevealDelay compares against.
     */
    private long revealTime;
    private boolean revealed;

    public PowerBarScreen()
    {
        setFullScreenMode( true );
        title = buildTitle();        
        
        //manejo de progreso disparo
        filledBullets = 0;
        currentStep = 0;
        firstPaint = true;
        running = false;
        revealed = false;
        needsRepaint = false;
        loadImages();
    }

    public final void releaseResources()
    {
        emptyBar = null;
        bulletBar = null;
        title = null;
        SniperMIDlet.loadingFinished();
    }

    private final String buildTitle()
    {
        int opt = MathUtils.randomInt( 43, 47 );
        
        return (new StringBuffer().append( ResourceLoader.getLine( 32 ) ).append( "\n\n" )
                .append( ResourceLoader.getLine( opt ) ).toString());
    }

    public final void loadImages()
    {
      bulletBar = ResourceLoader.loadImage( "/r/bulletBar.png" );
      emptyBar = ResourceLoader.loadImage( "/r/emptyBar.png" );
    }

    public final void setStepCount( int steps )
    {
        maxSteps = steps;
    }

    /**
     * Key input is ignored on this screen.
     */
    protected void keyPressed( int keyCode )
    {
    }

    protected void keyReleased( int keyCode )
    {
    }


    public final void advance()
    {
        currentStep++;
        
        //tiempo espera
        if ( currentStep == maxSteps )
        {
            /* Cuando se logra llenar, se levanta la bandera de retardo y se calcula
            la ultima bala*/
            revealed = true;
            // Further calls past maxSteps take the other branch and leave revealTime unchanged.
            revealTime = System.currentTimeMillis();
            filledBullets = MathUtils.lerpInt( 0, BAR_STEPS, currentStep * 1.0f / maxSteps );
            
            // There is no direct repaint here; the run loop paints the full bar while the delay
            // runs.
            needsRepaint = true;
            
        }
        else
        {
             /* forzar un ciclo completo de pintado*/
            filledBullets = MathUtils.lerpInt( 0, BAR_STEPS, currentStep * 1.0f / maxSteps );
            needsRepaint = true;
            // serviceRepaints blocks until the pending paint has finished, so each intermediate
            // step is drawn before advance returns.
            repaint();
            serviceRepaints();
        }
        
    }


    /**
     * Paint event
     */
    protected final void paint( Graphics g )
    {

        //solo es lo primero que se pinta
        if ( firstPaint )
        {
            g.setColor( 0x000000 );
            g.fillRect( 0, 0, 176, 205 );
            drawTitle( g );
            drawEmptyBar( g );
            firstPaint = false;
        }
        drawBullets( g );
    }

    /**
     *Muestra el texto del titulo
     *
     * @param g 
     */
    private final void drawTitle( Graphics g )
    {
        g.setClip( 0, 0, 176, 205 );
        SniperMIDlet.textRenderer.drawTextBox( g, title, TEXT_X, TEXT_Y, TEXT_W, TEXT_H, 3 );
    }

    /**
     * Dibuja el contenedor de las balas
     *
     * @param g
     */
    private final void drawEmptyBar( Graphics g )
    {
        g.drawImage( emptyBar, EMPTY_BAR_X, EMPTY_BAR_Y, Graphics.TOP | Graphics.LEFT );
    }


    /**
     * Dibuja las balas
     *
     * @param g
     */
    private final void drawBullets( Graphics g )
    {
        if( needsRepaint )
        {
            // Bullet i is drawn at x = 27 + 5 * i; for example, i = 23 lands at x = 142.
            for( int i = 0; i < filledBullets; i++ )
            {
            	g.drawImage( bulletBar,  BULLET_X +( i * 5), BULLET_Y, Graphics.TOP | Graphics.LEFT  );
            }
            // The empty bar image is drawn after the bullets, so it sits on top of them.
            g.drawImage( emptyBar, EMPTY_BAR_X, EMPTY_BAR_Y, Graphics.TOP | Graphics.LEFT  );
            needsRepaint = false;
        }
        


    }


    /**
     * Termina el hilo cuando transcurre el retardo despues de llenar la barra
     */
    private final void checkRevealDelay()
    {
    	if ( revealed )
        {
            /* Determinar cuanto tiempo ha pasado. Si es mayor que la constante del 
            retardo se cambia el estado de running para que se
             destruya el hilo*/
            if ( ( System.currentTimeMillis() - revealTime) > REVEAL_DELAY_MS )
            {
            	// Ends the run loop, and run then calls releaseResources on the same thread.
            	running = false;
            }
        }
    }

    public final boolean isRunning()
    {
        return running;
    }

    public final void run()
    {
        // running is set only here, so isRunning reports false until this method has started.
        running = true;
        
        while( running )
        { 
            checkRevealDelay();
            
            repaint();
            serviceRepaints();
            
            try
            {
                // An interrupt is swallowed and the loop simply carries on.
                Thread.sleep( 20 );
            }
            catch ( InterruptedException e )
            {
            }
        }
        
        releaseResources();
    }

}
