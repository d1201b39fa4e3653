/*
 * Draws frames cut from one sprite sheet image and picks the frame to show for a given time.
 * frames holds source rectangles {x, y, width, height} in the sheet, and frameSequence holds
 * timeline steps {frame index, x, y, duration}. Each use...Frames method installs both tables, the
 * drawing offset and the loop flag, then computeRanges turns the step durations into start and end
 * times. drawAtTime maps a time to a step through frameAt and draws that step clipped to its frame
 * rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{
     short[][] frames;
     short[][] frameSequence;
     /**
      * frameRanges[i] is {start, end} of step i, in the same units as the step durations.
      */
     long[][] frameRanges;
     Image sheet;
     /**
      * Cached step index: frameAt scans forward from it, so steadily growing times avoid
      * rescanning from step 0.
      */
     short currentFrame = 0;
     short offsetX;
     short offsetY;
     long duration = 0;
     /**
      * Subtracted from every time passed to frameAt.
      */
     long startTime;
     boolean loop;

     public SpriteAnimation( Image sheet )
     {
             this.sheet = sheet;
     }

     private void computeRanges()
     {
             frameRanges = new long[ frameSequence.length ][];
             currentFrame = 0;
             long from = 0L;
             long to = 0L;
             for ( int i = 0; i < frameSequence.length; i++ )
             {
                 from = to;
                 // Durations accumulate: six 100-unit steps give ranges [0,100], [100,200] up to
                 // [500,600] and a duration of 600.
                 to = from + frameSequence[ i ][ 3 ];
                 frameRanges[ i ] = new long[] {from, to};
             }
             duration = to;
     }

     public final boolean drawAtTime( Graphics g, long time )
     {
             return drawTimelineFrame( g, frameAt( time ) );
     }

     public final boolean drawTimelineFrame( Graphics g, int frameIndex )
     {
             // Also rejects the -1 that frameAt returns, so drawAtTime reports false once a
             // non-looping animation ends.
             if ( frameIndex < 0 || frameIndex >= frameSequence.length )
             {
                 return false;
             }

             int index = frameSequence[ frameIndex ][ 0 ];

             // clipRect intersects with the current clip, so a caller drawing several frames must
             // restore the clip between draws.
             g.clipRect( frameSequence[ frameIndex ][ 1 ] + offsetX, frameSequence[ frameIndex ][ 2 ] + offsetY, frames[ index ][ 2 ], frames[ index ][ 3 ] );

             // The whole sheet is shifted so the frame's source corner lands on the clip origin;
             // step {1, 11, 0} with frame {11, 0, 5, 5} and zero offset draws the sheet at (0, 0)
             // clipped to (11, 0, 5, 5).
             int xDest = frameSequence[ frameIndex ][ 1 ] - frames[ index ][ 0 ] + offsetX;
             int yDest = frameSequence[ frameIndex ][ 2 ] - frames[ index ][ 1 ] + offsetY;

             // Anchor 0 acts as TOP | LEFT.
             g.drawImage( this.sheet, xDest, yDest, 0 );

             return true;
     }

     /**
      * Draws a frame rectangle directly at the offset, ignoring the timeline and its positions.
      */
     public final boolean drawFrame( Graphics g, int frameIndex )
     {
         if ( frameIndex < 0 || frameIndex >= frames.length )
         {
             return false;
         }

         g.clipRect( offsetX, offsetY, frames[ frameIndex ][ 2 ], frames[ frameIndex ][ 3 ] );

         int xDest = -frames[ frameIndex ][ 0 ] + offsetX;
         int yDest = -frames[ frameIndex ][ 1 ] + offsetY;

         g.drawImage( this.sheet, xDest, yDest, 0 );

         return true;
     }


     public final int frameAt( long time )
     {
             time -= this.startTime;
             // Past the end, a non-looping animation returns -1 and a looping one wraps, so with
             // duration 150 a time of 160 becomes 10. A time exactly equal to duration is not
             // wrapped and stays in the last step.
             if ( time > duration )
             {
        if ( !loop )
        {
            return -1;
        }
                 time %= duration;
             }
             // A time earlier than the cached step's start restarts the scan at step 0; this also
             // makes times before startTime give step 0.
             if ( time < frameRanges[ currentFrame ][ 0 ] )
             {
                 currentFrame = 0;
             }
             // End times are inclusive: with ranges [0,100] and [100,200], time 100 gives step 0
             // and time 150 gives step 1.
             while ( time > frameRanges[ currentFrame ][ 1 ] )
             {
                 if ( ++currentFrame >= frameRanges.length )
                 {
                     return -1;
                 }
             }

             return currentFrame;
     }

     /**
      * Only this setup takes its offset from arguments; the others reset the offset to 0.
      */
     public final void useImpactZoneFrames( short x, short y )
     {

             offsetX = x;
             offsetY = y;
             loop = false;

             short[][] frameRects =
             {
                 {9, 6, 9, 11}, {11, 0, 5, 5}, {0, 7, 9, 12}, {18, 7, 9, 12}, {8, 18, 6, 23}, {13, 18, 6, 23}
             };

             short[][] frameSequence =
             {
                 {0, 9, 6, 100}, {1, 11, 0, 100}, {2, 0, 7, 100}, {3, 18, 7, 100}, {4, 8, 18, 100}, {5, 13, 18, 100}
             };

             frames = frameRects;
             this.frameSequence = frameSequence;

             computeRanges();
     }

     public final void useMenuFrames()
     {
         offsetX = 0;
         offsetY = 0;
         loop = false;

         short[][] frameRects =
         {
             {0, 0, 10, 10}, {10, 0, 10, 10}, {20, 0, 10, 10}
         };

         short[][] frameSequence =
         {
             {0, -5, -5, 75}, {1, -5, -5, 75}, {2, -5, -5, 75}
         };

         frames = frameRects;
         this.frameSequence = frameSequence;

         computeRanges();
     }

     public final void useGradeFrames()
     {
         offsetX = 0;
         offsetY = 0;
         loop = false;

         short[][] frameRects =
         {
             {0, 0, 15, 19}, {15, 0, 18, 19}, {33, 0, 17, 19}, {49, 0, 17, 19}, {66, 0, 17, 19}
         };

         short[][] frameSequence =
         {
             {0, 0, 0, 100}, {1, 0, 0, 100}, {2, 0, 0, 100}, {3, 0, 0, 100}, {4, 0, 0, 100}
         };

         frames = frameRects;
         this.frameSequence = frameSequence;

         computeRanges();
     }

     public final void useShotFrames()
     {
         offsetX = 0;
         offsetY = 0;
         loop = false;

         short[][] frameRects =
         {
             {5, 16, 26, 5}, {21, 0, 19, 11}, {0, 0, 5, 19}, {5, 0, 16, 16}, {21, 11, 19, 5}
         };

         // Six steps reuse frame 3 at two positions; at 50 units each, the effect lasts 300.
         short[][] frameSequence =
         {
             {0, 146, 167, 50}, {1, 146, 158, 50}, {2, 147, 146, 50}, {3, 138, 147, 50}, {4, 133, 168, 50}, {3, 133, 181, 50}
         };

         frames = frameRects;
         this.frameSequence = frameSequence;

         computeRanges();
     }

     public final void useBladeFrames()
     {
         offsetX = 0;
         offsetY = 0;
         // Blade and district animations loop; the other setups stop and return -1 after their
         // last step.
         loop = true;

         short[][] frameRects =
         {
             {0, 0, 90, 51}, {0, 51, 90, 47}, {0, 98, 90, 41}
         };

         short[][] frameSequence =
         {
             {0, -6, -27, 50}, {1, -4, -26, 50}, {2, -6, -23, 50}
         };

         frames = frameRects;
         this.frameSequence = frameSequence;

         computeRanges();
     }

     public final void useDistrictFrames()
     {
         offsetX = 0;
         offsetY = 0;
         loop = true;

         short[][] frameRects =
         {
             {0, 0, 42, 25}, {42, 0, 42, 25}, {0, 25, 43, 55}, {43, 25, 36, 47}
         };

         short[][] frameSequence =
         {
             {0, 32, 33, 50}, {1, 84, 36, 50}, {2, 49, 67, 50}, {3, 114, 73, 50}
         };

         frames = frameRects;
         this.frameSequence = frameSequence;

         computeRanges();
     }
}
