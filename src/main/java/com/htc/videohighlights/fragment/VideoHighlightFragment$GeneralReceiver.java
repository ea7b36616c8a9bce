package com.htc.videohighlights.fragment;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.widget.VHGridView;
import com.htc.videohighlights.widget.VHListView;

/**
 * Relays system and app broadcasts to the owning fragment, which it reads and updates directly.
 */
class VideoHighlightFragment$GeneralReceiver
  extends BroadcastReceiver
{
  final VideoHighlightFragment fragment;
  
  VideoHighlightFragment$GeneralReceiver(VideoHighlightFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals("com.htc.ZeroEditingMainActivity.NotificationBroadcast"))
    {
      // Only the task whose id matches is brought to the front. A missing "takId" extra yields -1,
      // which matches only when mTaskId is -1.
      if (intent.getIntExtra("takId", -1) == this.fragment.mTaskId)
      {
        ((ActivityManager)this.fragment.getActivity().getSystemService("activity")).moveTaskToFront(this.fragment.mTaskId, 0);
        this.fragment.mExportUtils.showAlertDialog();
        Log.d("VideoHighlightFragment", "ExportZero notfication Zero Get Notification send intent to moveTaskToFront");
      }
      else
      {
        Log.d("VideoHighlightFragment", "ExportZero notfication Zero Get Notification send intent to moveTaskToFront, but not the same id");
      }
    }
    else if ("android.media.VOLUME_CHANGED_ACTION".equals(action))
    {
      int streamType = ((Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_TYPE")).intValue();
      int volume = ((Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE")).intValue();
      Log.d("VideoHighlightFragment", "type=" + streamType + ", volume=" + volume + ", mMute=" + this.fragment.mMute);
      // stream type 3 is the music stream
      if (streamType == 3)
      {
        // Fires only on a transition: first zero volume mutes, first nonzero volume unmutes.
        // Repeated broadcasts in the same state leave mMute and the state unchanged.
        if ((!this.fragment.mMute) && (volume == 0))
        {
          this.fragment.mMute = true;
          this.fragment.onStateChanged(101);
        }
        else if ((this.fragment.mMute) && (volume != 0))
        {
          this.fragment.mMute = false;
          this.fragment.onStateChanged(101);
        }
      }
    }
    // ringer mode changes are ignored
    else if (!"android.media.RINGER_MODE_CHANGED".equals(action))
    {
      if ("android.intent.action.USER_PRESENT".equals(action))
      {
        Log.d("VideoHighlightFragment", "key guard is gone");
      }
      else if ("com.htc.intent.action.STATUS_BAR_TAP_EVENT".equals(action))
      {
        // A status bar tap scrolls the focused tab's picker content back to its first item.
        switch (this.fragment.getFocusTabId())
        {
        case 0:
        {
          ContentGridView contentGridView = (ContentGridView)this.fragment.getPickerContentViewById(0);
          // Skipped while the touch manager is animating, so taps during an animation do not
          // stack.
          if ((contentGridView != null) && (this.fragment.mContentPickerOnTouchManager != null) && (!this.fragment.mContentPickerOnTouchManager.isAnimating()))
          {
            this.fragment.mContentPickerOnTouchManager.setAnimating(true);
            contentGridView.smoothScrollToPositionFromTop(0, 0);
            // If the grid is already at the top, the page slides down by its current translation.
            // Otherwise auto scroll down is enabled instead.
            if (contentGridView.isScrollToTop())
            {
              Log.d("VideoHighlightFragment", "content picker is on top now, autoScrollPageDown");
              float translationY = this.fragment.mContentPickerOnTouchManager.getTranslationY();
              this.fragment.mContentPickerOnTouchManager.autoScrollPageDown(-translationY);
              break;
            }
            this.fragment.mContentPickerOnTouchManager.enableAutoScrollDown(true);
          }
          break;
        }
        case 1:
        {
          // Tabs 1 and 2 adjust the picker only when no animation is running, but scroll their
          // views to the top either way.
          if ((this.fragment.mContentPickerOnTouchManager != null) && (!this.fragment.mContentPickerOnTouchManager.isAnimating())) {
            this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
          }
          VHGridView gridView = (VHGridView)this.fragment.getPickerContentViewById(1);
          if (gridView != null) {
            gridView.smoothScrollToPositionFromTop(0, 0);
          }
          break;
        }
        case 2:
        {
          if ((this.fragment.mContentPickerOnTouchManager != null) && (!this.fragment.mContentPickerOnTouchManager.isAnimating())) {
            this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
          }
          VHListView listView = (VHListView)this.fragment.getPickerContentViewById(2);
          if (listView != null) {
            listView.smoothScrollToPosition(0);
          }
          break;
        }
        default:
          break;
        }
      }
      else if ("com.htc.zero.MEDIA_DOWNLOAD_COMPLETE".equals(action))
      {
        Log.d("VideoHighlightFragment", "CollaborateEvent update ");
        // The broadcast replaces the activity's intent before the activity is passed to
        // FragmentInput.setCurrent, then the preview restarts.
        this.fragment.getActivity().setIntent(intent);
        FragmentInput.setCurrent(this.fragment.getActivity());
        this.fragment.mHLViewManager.restartPreviewPlay(null, null, null, 0L, 0L);
      }
    }
  }
}
