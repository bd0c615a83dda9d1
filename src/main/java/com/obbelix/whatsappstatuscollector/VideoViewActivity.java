/*
 * Plays one video file whose path arrives in the "file_path" extra, and closes the activity when
 * playback ends or fails. A tap toggles pause and play and shows a button with a pause or play
 * icon; after a resume the button is hidden again 800 ms later, and it is also hidden once, one
 * second after opening. The playback position is saved with the instance state and sought to
 * before playback starts in a recreated activity.
 */
package com.obbelix.whatsappstatuscollector;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class VideoViewActivity extends AppCompatActivity {

  VideoView videoView;
  /**
   * Position captured when a tap pauses playback; the next tap seeks back to it before restarting.
   */
  int resumePosition;
  ImageButton resumeButton;
  private boolean touching;
  private Handler handler = new Handler();

  /**
   * Playback is stopped and the reference dropped before the activity finishes.
   */
  @Override
  public void onBackPressed() {
    if (videoView != null) {
      videoView.stopPlayback();
      videoView = null;
    }
    super.onBackPressed();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_view);
    if (getIntent() != null) {
      String filePath = getIntent().getStringExtra("file_path");
      videoView = findViewById(R.id.videoView);
      resumeButton = findViewById(R.id.btn_resume);
      videoView.setVideoPath(filePath);

      if (savedInstanceState != null) {
        // getInt returns 0 when the key is absent, which seeks to the start.
        int resume = savedInstanceState.getInt("resume_from");
        videoView.seekTo(resume);
      }
      videoView.start();

      videoView.setOnTouchListener(new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Acting only on ACTION_UP makes one tap toggle once, not on both press and release.
          if (event.getAction() == MotionEvent.ACTION_UP) {
            touching = true;
            if (videoView.isPlaying()) {
              resumePosition = videoView.getCurrentPosition();
              videoView.pause();
              resumeButton.setBackgroundResource(R.drawable.ic_pause);
              resumeButton.setVisibility(View.VISIBLE);

            } else {
              videoView.seekTo(resumePosition);
              videoView.start();
              resumeButton.setBackgroundResource(R.drawable.ic_play);
              resumeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      resumeButton.setVisibility(View.INVISIBLE);
                    }
                  });
                }
              }, 800);
            }
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                touching = false;
              }
            }, 100);
          }
          // Consuming every event keeps the VideoView from handling these touches itself.
          return true;
        }
      });

      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          finish();
        }
      });
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
          // Any playback error closes the viewer.
          finish();
          return false;
        }
      });
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              resumeButton.setVisibility(View.INVISIBLE);
            }
          });
        }
      }, 1000);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The current position in milliseconds, read back in onCreate as the seek target.
    savedInstanceState.putInt("resume_from", videoView.getCurrentPosition());
  }

}
