package com.alsavex.common.library.video;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

import com.alsavex.common.library.Logger;

public class DragToSeekListener implements View.OnTouchListener {
  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  private float touchSlop = 20; // min distance in pixels before we process a drag
  private float lastX = 0, lastY = 0; // last point handled
  private float downX = 0, downY = 0; // position of down press
  private VideoPlayer controller;
  private int startPosition = 0;
  private boolean seeking = false;
  private boolean wasPlaying;
  private float pixelScale = 1.0f;

  private SeekCallback seekCallback;

  public interface SeekCallback {
    /** Callback just before seeking begins **/
    public void onSeekStart();

    /** seekDeltaMs is the offset of the dragged position from the start position.
     * seekPos is preview dragged position **/
    public void onSeekProgress(int seekDeltaMs, int seekPos);

    /** Callback on completion. **/
    public void onSeekEnd();
  }

  /** Pass the controller here which will actually handle the seeking **/
  public DragToSeekListener(VideoPlayer controller, SeekCallback seekCallback) {
    this.controller = controller;
    this.seekCallback = seekCallback;
  }

  /** Caller may set approximate video duration so we can scale screen
   * drag to make same pixel movement. This is only used if the video duration is at least
   * 3 minutes. **/
  public void updateScale(int videoDuration) {
    // Under 3 minutes the scale is 1; otherwise it is 90000 / duration, e.g. 0.15 for a 10-minute
    // video.
    int matchScaleDuration = 3 * 60 * 1000;
    int desiredSeekAreaDuration = 90 * 1000;
    if (videoDuration < matchScaleDuration) {
      pixelScale = 1;
    } else {
      pixelScale = (float) desiredSeekAreaDuration / (float) videoDuration;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returning false lets the view and its parents handle the touch normally while the video
    // can't seek.
    if (!controller.isSeekable()) {
      return false;
    }

    final int action = MotionEventCompat.getActionMasked(event);
    boolean handled = false;
    int pointerIndex;
    int numEventPointers;

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        pointerIndex = MotionEventCompat.getActionIndex(event);
        lastX = MotionEventCompat.getX(event, pointerIndex);
        lastY = MotionEventCompat.getY(event, pointerIndex);
        downX = lastX;
        downY = lastY;

        // The pointer is tracked by id rather than index, since indices shift when other fingers
        // lift.
        activePointerId = MotionEventCompat.getPointerId(event, 0);
        // Captured at touch down, so release can resume playback and every seek is measured from
        // this position.
        wasPlaying = controller.isPlaying();
        startPosition = controller.getCurrentPosition();
        break;

      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (seeking) {
          if (wasPlaying) {
            controller.play();
          }
          if (seekCallback != null) {
            seekCallback.onSeekEnd();
          }
        }
        // State resets on every up or cancel, even when no seek started.
        seeking = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        break;
      case MotionEvent.ACTION_MOVE:
        numEventPointers = MotionEventCompat.getPointerCount(event);
        pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
        // The tracked pointer may be missing from this event; the move is skipped rather than read
        // at a bad index.
        if (pointerIndex == -1) {
          Logger.logError("DragToSeek", "Invalid pointerIndex: " + pointerIndex);
          break;
        } else if (pointerIndex >= numEventPointers) {
          Logger.logError("DragToSeek", "Out of range pointerIndex: " + pointerIndex + ", numEventPointers: " + numEventPointers);
          break;
        }

        final float x = MotionEventCompat.getX(event, pointerIndex);
        final float y = MotionEventCompat.getY(event, pointerIndex);

        /* Calculate the distance moved and send the motion to the client */
        final float dx = x - lastX;
        final float dy = y - lastY;

        // Once seeking, every move counts; before that, only a step past the slop and within about
        // 15 degrees of horizontal starts a seek.
        if (isDragGesture(dx, dy, seeking)) {
          handled = handleDrag(v, x, y, seeking);
          if (!seeking && handled) {
            // Starting seek
            Logger.logVerbose("DragToSeek", "Starting seek");
            if (seekCallback != null) {
              seekCallback.onSeekStart();
            }
            seeking = true;
            // Stops parents such as a scrolling list from taking over the gesture once a
            // horizontal seek has begun.
            v.getParent().requestDisallowInterceptTouchEvent(true);
          }
          // lastX and lastY advance only on accepted moves, so small steps add up until they pass
          // the slop.
          lastX = x;
          lastY = y;
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        pointerIndex = MotionEventCompat.getActionIndex(event);
        final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

        if (pointerId == activePointerId) {
          // When the tracked finger lifts, tracking moves to another remaining pointer; with two
          // pointers this is the other one.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          lastX = MotionEventCompat.getX(event, newPointerIndex);
          lastY = MotionEventCompat.getY(event, newPointerIndex);
          activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
        }
        break;
    }
    // The touch is consumed only while seeking, so taps and vertical drags pass through.
    return seeking;
  }

  /** Determines if ths is a drag gesture based on initial threshold and
   * axis-of-movement
   **/
  boolean isDragGesture(float dx, float dy, boolean seeking) {
    // Tests the step since lastX, not the total since down. A zero dx never reaches the division
    // because the slop test is true first; 0.268 is about tan 15°.
    return seeking || !( Math.abs(dx) < touchSlop ||
        Math.abs(dy)/Math.abs(dx) > 0.268 ); //about 15 degrees
  }

  boolean handleDrag(View v, float x, float y, boolean seeking) {
    int seekPos;
    float uiWidth;

    boolean handled = false;

    if (controller.hasPlayer() || seeking) {
      uiWidth = v.getWidth();
      // Uses total movement from the down point, so each seek is computed afresh from
      // startPosition instead of adding up steps.
      float totalMovement = x - downX;

      // Scale total movement = movement in pixels along the screen width times
      // the fraction of the screen covered. (Full screen width is 1)
      float seekAmount = totalMovement * pixelScale / uiWidth;

      seekPos = controller.seekBy(startPosition, seekAmount);
      if (seekCallback != null) {
        // The seekBy result is reported both as a delta from the start and as the absolute preview
        // position.
        seekCallback.onSeekProgress(seekPos - startPosition, seekPos);
      }
      handled = true;
    }
    return handled;
  }
}
