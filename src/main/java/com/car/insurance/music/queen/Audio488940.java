/*
 * An Android screen that lists one playlist of audio tracks in a RecyclerView and controls
 * playback through a bound AudioService, while a second bound AudioCacheService tracks downloaded
 * copies of the tracks. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so the service, receiver and view fields are only meaningful
 * between those two callbacks. The playlist is either built straight from resource arrays or, when
 * it is expandable, requested from Audio488940_PlaylistManager through LOAD, EXPAND and SAVE
 * service calls whose results come back as broadcasts that replace the `playlist` field. Shuffle
 * and repeat choices are stored in shared preferences and copied onto both the local playlist and
 * the service's playlist. Context menu entries set system sounds, share, download or open a track
 * info dialog that background metadata tasks fill in.
 */
package com.car.insurance.music.queen;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so all three kinds of input land in this activity and are routed
 * by view id or menu group.
 */
public class Audio488940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Delegates to the shared static checker with the key "material"; the answer comes from the
     * helper class, not from anything held by this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }


    private static boolean firstRun=true;


    /**
     * The parent class names are read from a string array resource, so changing the navigation
     * parents means editing that array rather than this code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker sharedHelper=new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share paths pass it to
     * AppInfo.getAppName for the fallback message when no track text is available.
     */
    int titleResId=-1;   // app name resource id, used when sharing


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488940_activity_title);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    // context menu groups
    private static final int CM_RINGTONE=1;
    /**
     * Each context menu entry is added with one of these values as its group id and the track
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position from getItemId. CM_RINGTONE, CM_NOTIFICATION and CM_ALARM also serve as permission
     * request codes in setAsSound and onRequestPermissionsResult.
     */
    private static final int CM_NOTIFICATION=2;
    private static final int CM_ALARM=3;
    private static final int CM_SHARE=4;
    private static final int CM_TRACK_INFO=6;
    private static final int CM_DOWNLOAD_AND_PLAY=11;
    private static final int CM_DOWNLOAD=12;
    private static final int CM_DELETE=13;
    private static final int CM_PLAY=14;
    private static final int CM_PLAY_NOW=15;
    private static final int CM_PAUSE=16;
    private static final int CM_STOP=17;
    private static final int CM_RESTART=18;
    private static final int CM_DELETE_CACHE_FILE=19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * preparing dialog stays up while a metadata task runs and is then swapped for the track info
     * dialog.
     */
    static final int DIALOG_TRACK_INFO=2;
    static final int DIALOG_PREPARING_INFO=3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to retry a
     * pending sound assignment. Its value lies apart from the sound-type codes 1 to 3 that are
     * used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS=50;

    /**
     * Set by startRefreshAnimation when the refresh item has not been created yet, and checked in
     * onCreateOptionsMenu to start the animation once the item exists; also carried across
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady;  // whether to start displaying rotating spinner progress animation on menu Refresh item
    private boolean needRefreshAction;  // whether menu needs Refresh item
    /**
     * Restored from the saved state and checked by onPrepareDialog before it fills the track info
     * view; cleared by the dialog's OK button and by cancelling it.
     */
    boolean trackInfoShowing;   // is dialog showing?
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState, reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY; // vertical position of scrollview in dialog
    /**
     * The track info strings are written by fillTrackInfo, saved and restored with the instance
     * state, and each section of the dialog is hidden when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null from the context menu choice until
     * onTrackInfoReady, a failed asset open or a cancel. It is parcelled into the saved state so a
     * rotation during the fetch restarts it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    MetadataTask pendingTask;

    /**
     * Builds the screen in a fixed order: transport controls and list first, then restored state
     * from the bundle, then intent extras on a fresh launch only, then the playlist, which is
     * either built synchronously from resources or requested from the playlist manager. Services
     * are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all receivers through this manager.
        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio488940_activity_title);

        // play/pause runtime controls

        ViewStub stub=findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; an inflated id of -1 is View.NO_ID, so the
        // inflated root keeps the id given in the music_controls layout, which
        // onToolbarSwatchReady later looks up as R.id.music_controls.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated=stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisibility toggles them on every
        // state change; the null checks let a layout omit either button.
        if(playButton == null) {
            playButton=findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton=findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The remaining buttons only need the listener; onClick tells them apart by view id.
        ImageButton prevButton=findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton=findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton=findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton=findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView=findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // adapter is set in setupPlaylistAdapter()

        if(titleResId == -1) {
            titleResId=AppInfo.getAppNameResId(this);
        }

        // restore any activity state

        trackInfoShowing=false;
        // True when the track info dialog was showing or a fetch was still pending at save time;
        // it forces the playlist load below to use a max age of 0 instead of the 24-hour value.
        boolean gettingTrackInfo=false;
        if(savedInstanceState != null) {
            trackInfoShowing=savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo=trackInfoShowing;
            // Restores the url that shouldFetchMetadata refuses to fetch again; the key
            // "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml=savedInstanceState.getString("LastBad7Html");
            pendingItem=savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                gettingTrackInfo=true;
            }
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText=savedInstanceState.getString("StatusText");
            // Pushes the saved status text back into the title view so the restored screen shows
            // the same title before the service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get intent extras

        Intent intent=getIntent();
        // Extras are read only on a fresh launch; after recreation the bundle is non-null, so an
        // "AutoPlayTrack" request is not replayed on rotation. -1 means no track to auto-play.
        if(intent != null && savedInstanceState == null) {
            autoPlayIndex=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart=false;

        // load the playlist

        if(!Audio488940_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded through the PlaylistManager;
            // otherwise the playlist is built from the resources.
            playlistExpandable=Playlist.isExpandable(this, R.array.Audio488940_track_types, R.array.Audio488940_track_files);
            // An expandable playlist is not built here; loadPlaylist asks the manager for the
            // saved file and the result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast handled by PlaylistManagerReceiver. needRefreshAction makes the menu keep
            // its refresh item.
            if(playlistExpandable) {
                needRefreshAction=true;
                // 86400000 ms is 24 hours; the value is passed to the manager as
                // MAX_AGE_MILLISECS, and 0 is passed instead while a track info fetch or dialog
                // was active at save time.
                long maxAge=(!trackInfoShowing && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // create a non-expandable playlist
                Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
                // The same asset folder string is used by expandPlaylist and as the fallback in
                // onPrepareDialog when building asset paths, so all three must change together.
                builder.folder="Audio488940/playlist_10";
                builder=builder.withResources(this, R.array.Audio488940_track_files,
                                             R.array.Audio488940_track_titles,
                                             R.array.Audio488940_track_descriptions,
                                             R.array.Audio488940_track_types);
                builder.loadMode=Playlist.LoadMode.AUTOMATIC;
                // Modes come from getEffectiveShuffleMode and getEffectiveRepeatMode, which prefer
                // the stored preferences, so the new playlist starts with the user's last choices.
                builder.shuffleMode=getEffectiveShuffleMode();
                builder.repeatMode=getEffectiveRepeatMode();
                // The class name is used as playlistId here and in expandPlaylist, so both
                // construction paths give the same id.
                builder.playlistId=getClass().getName();
                // The adapter can only be attached once `playlist` exists, so this must follow
                // build().
                playlist=builder.build();
                // set up the adapter
                setupPlaylistAdapter();
            }
        } else {
            // The manager is busy, so no new request is sent; its result arrives through
            // PlaylistManagerReceiver once onStart registers it. The flags are only computed on a
            // fresh launch because after recreation they were already restored from the bundle.
            if(savedInstanceState == null) {
                playlistExpandable=Playlist.isExpandable(this, R.array.Audio488940_track_types, R.array.Audio488940_track_files);
                needRefreshAction=playlistExpandable;
            }
            // PlaylistManager is still loading or expanding; show the refresh animation
            if(Audio488940_PlaylistManager.isLoadingOrExpanding(this)) {
                // The options menu does not exist yet at this point, so this normally only sets
                // startProgressWhenReady and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; onDelayedAdLoad repeats the same call into
        // the same container.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(d != null) {
            displayRotation=d.getRotation();
        }

        // Color.WHITE means "no toolbar color given", which makes applyToolbarColors take the
        // primary color from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A white swatch is treated as no swatch and leaves the controls background untouched; any
     * other swatch becomes the background of the music controls bar. The toolbar color is then
     * passed through applyToolbarColors with the same white-means-theme rule.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarRgb) {

        if(swatchRgb != Color.WHITE) {
            swatchColor=swatchRgb;
            LinearLayout musicControls=findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(toolbarRgb);
    }

    /**
     * Chooses primaryColor from the toolbar theme when toolbarRgb is white, otherwise uses
     * toolbarRgb; when white is passed and no toolbar theme resolves, primaryColor keeps its
     * current value. secondaryColor is derived from primaryColor through the theme's swatch, or
     * equals primaryColor without a theme. Buttons and time texts get the primary tint, while the
     * shuffle and repeat indicators get the secondary one until updateShuffleIcon or
     * updateRepeatIcon switches an active mode to primary.
     */
    private void applyToolbarColors(int toolbarRgb)
    {
        if(toolbarRgb == Color.WHITE) {
            // no color given; take it from the toolbar theme
            int toolbarTheme=ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                primaryColor=ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOverlay(this, toolbarTheme));
            }
        } else {
            primaryColor=toolbarRgb;
        }
        secondaryColor=primaryColor;
        int toolbarTheme=ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor=ThemeUtils.getSwatchColor(ThemeUtils.getThemeOverlay(this, toolbarTheme), primaryColor);
        }
        ImageView play=findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause=findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title=findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(primaryColor);
        }
        TextView current=findViewById(R.id.time_current);
        if(current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev=findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next=findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle=findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat=findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total=findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Binds the audio service with a START action and the cache service, then registers the
     * receivers; all of this is undone in onStop, so every visible period gets a fresh binding and
     * fresh receivers. updatePlayerUi runs now with whatever service reference is held, and
     * onServiceConnected calls it again once the binding completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType=PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart or a playTrack call in that window does not bind twice.
        if(!serviceBound && !serviceBinding) {
            // launch the service and bind to it
            serviceBinding=true;
            Intent intent=new Intent("com.car.insurance.music.queen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's onServiceConnected loads the cache files and starts a
        // CacheRefreshTask, so each start also reconciles the cache state of every row.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers exactly one of each. LocalBroadcastManager only delivers broadcasts sent
        // inside this process.
        if(audioReceiver == null) {
            IntentFilter receiverFilter=new IntentFilter("com.car.insurance.music.queen.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.car.insurance.music.queen.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.car.insurance.music.queen.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.car.insurance.music.queen.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver=new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter=new IntentFilter("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.car.insurance.music.queen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver=new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter=new IntentFilter("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver=new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Until the service connects this shows the stopped state: disabled seek bar, zero times
        // and the no-track title.
        updatePlayerUi();
    }


    /**
     * Brings the list back in line with the manager after the activity returns from the
     * background: an EXPANDED status triggers a new expansion and a SAVED status reloads the file
     * with the 24-hour max age. Other statuses, and non-expandable playlists, leave the current
     * list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status=Audio488940_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * List position and player state are written on every pause, so restoreScrollPosition can
     * return to them next time; retainingInstance is cleared here and set again only when
     * onRetainCustomNonConfigurationInstance runs after this during a configuration change.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance=false;
    }


    /**
     * Reloads the ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down everything onStart created, in the order: save the playlist, cancel the cache
     * task, unbind both services, unregister the receivers, then drop cached views. A save is only
     * requested when the manager reports it is neither saving nor expanding.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio488940_PlaylistManager.isSavingOrExpanding(this)) {
                // playlist is not currently being saved by the PlaylistManager
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask=null;
        }

        // Both binding flags are cleared so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound=false;
            serviceBinding=false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound=false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }

        // Nulling these forces setTrackTitle and updatePlayerUi to look the views up again, and a
        // null seekBar also stops the progressRunnable loop from rescheduling.
        trackTitleView=null;
        seekBar=null;
        stopRefreshAnimation();
    }

    /**
     * Cancelling the pending metadata task here keeps its listener from reporting into an activity
     * that is going away; onTrackInfoReady would otherwise post dialog work to this activity's
     * handler.
     */
    @Override
    public void onDestroy()
    {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask=null;
        }
        pendingItem=null;
        audioService=null;
        super.onDestroy();
    }

    /**
     * True only from here until the next onPause, that is while the activity is being torn down
     * for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back; the key strings in both places must match
     * exactly. The dialog's scroll position is read from the live view only while the dialog is
     * showing, so otherwise no scroll key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                                      trackInfoShowing);
        if(trackInfoShowing && trackInfoView != null) {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY=scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                                     trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                                     trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                                     trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                                     trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                                     trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                                     trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {}


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Handles state, position, title and error broadcasts from AudioService; every one of them is
     * ignored unless the service is playing this activity's playlist, so another screen's playback
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.car.insurance.music.queen.broadcast.STATE_CHANGED".equals(action)) {
                String stateName=intent.getStringExtra("com.car.insurance.music.queen.extra.STATE");
                intent.getIntExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // extra is missing.
                AudioService.PlayerState state=AudioService.PlayerState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the pause button, stops any blink and zeroes the seek bar
                    // and current time before the new track's position arrives.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        resetTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisibility(true); // show pause button
                        resetTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false); // show play button
                        startTitleBlink();
                        break;
                    // Stopped clears the title unless it already shows the no-track placeholder,
                    // so the placeholder is kept.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisibility(false); // show play button
                        resetTitleBlink();
                        if((statusText != null)
                                && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // update row display
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                // Rows are redrawn on every state change because a row's appearance can depend on
                // the player state.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.car.insurance.music.queen.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and the current time text to the reported position; a missing
                // extra reads as 0.
                if(seekBar != null) {
                    int seekPosition=intent.getIntExtra("com.car.insurance.music.queen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.car.insurance.music.queen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text=intent.getStringExtra("com.car.insurance.music.queen.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track placeholder. When the service is stopped and
                // the title shows something other than the placeholder, the text is blanked
                // instead, matching the Stopped branch above.
                if((text == null) || (text.length() == 0)) {
                    text=getString(R.string.no_track);
                } else if(audioService != null) {
                    AudioService.PlayerState state=audioService.getState();
                    if((state == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text="";
                    }
                }
                setTrackTitle(text);
            } else if("com.car.insurance.music.queen.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("com.car.insurance.music.queen.broadcast.ERROR".equals(action)) {
                // A reported error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage=intent.getStringExtra("com.car.insurance.music.queen.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing for now
            } else if("com.car.insurance.music.queen.SetRingtoneService.ERROR".equals(action)) {
                // do nothing for now
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both replace `playlist` with
     * the manager's current playlist and carry over the modes; LOADED also saves and refreshes the
     * player UI, EXPANDED also stops the refresh animation. NOT_LOADED falls back to expanding
     * from resources, and only ERROR_EXPANDING among the error statuses has a visible effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced so it compares against the list this
                // screen was showing; it is true when the service has no playlist at all or holds
                // that same list.
                boolean isSamePlaylist=(audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Save current repeat/shuffle mode before the new playlist overwrites it
                Playlist.RepeatMode repeatMode=getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode=getEffectiveShuffleMode();
                Playlist newPlaylist=Audio488940_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist=newPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    // syncServicePlaylist copies the service's position and player state onto the
                    // new list and hands it to the service; the adapter and mode icons then
                    // follow, and the merged list is saved back to the file.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount=0; // reset cycle repeat count
                    }
                    updatePlayerUi();
                    // If the service is paused on this playlist the time text starts blinking
                    // again, since the new list arrived without that visual state.
                    if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from the resource
                // arrays through an EXPAND request.
                expandPlaylist();
            } else if("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist=(audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Save current repeat/shuffle mode before the new playlist overwrites it
                Playlist.RepeatMode repeatMode=getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode=getEffectiveShuffleMode();
                Playlist newPlaylist=Audio488940_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist=newPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount=0; // reset cycle repeat count
                    }
                }
                // Runs even when the manager had no playlist to hand over, so the spinner always
                // stops after an EXPANDED broadcast.
                stopRefreshAnimation();
            } else if("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if("com.car.insurance.music.queen.Audio488940.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; a
                // missing extra is skipped by the null check.
                String statusName=intent.getStringExtra("com.car.insurance.music.queen.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status=PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Seeds the manager with an empty playlist that carries the folder, modes and id, then asks it
     * to fill that list from the four resource arrays and save the result to the playlist file.
     * The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent=new Intent("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488940_PlaylistManager.class);
        Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
        builder.folder="Audio488940/playlist_10";
        builder.loadMode=Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode=getEffectiveShuffleMode();
        builder.repeatMode=getEffectiveRepeatMode();
        builder.playlistId=getClass().getName();
        Audio488940_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488940_track_files);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488940_track_titles);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488940_track_descriptions);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488940_track_types);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488940_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * restores the saved scroll position and handles a pending auto-play. Auto-play here only
     * happens when the service is already connected; otherwise onServiceConnected performs it.
     */
    private void setupPlaylistAdapter()
    {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter=new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488940);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore last list position
        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayIndex >= 0) {
                boolean isSamePlayer=playlist.isSameAs(audioService.getPlaylist());
                // Playback starts when the service is stopped, or paused on a different playlist;
                // a service paused on this same playlist is left alone so resuming stays under the
                // user's control.
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlayer)) {
                    playTrack(autoPlayIndex);
                }
                // The intent's track index is consumed once, so a later adapter refresh does not
                // restart playback.
                autoPlayIndex=-1;
            } else if(pendingAutoStart) {
                boolean isSamePlayer=playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlayer)) {
                    playTrack(0);  // always start at track[0]
                }
            }
            pendingAutoStart=false;
        }
    }

    // ItemClickListener methods

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as a row without a valid adapter position, is ignored.
        if(index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }


    // Playback control methods

    private void playTrack(int trackIndex)
    {
        // Sets the current index on the local list first, then looks the item up through the
        // adapter. If there is no adapter item or the service is not connected, only the index
        // changes. Otherwise the service receives the playlist, its error count and auto-play are
        // reset, and a play intent carrying TRACK_INDEX is sent.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item=(adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount=0;  // reset cycle repeat count
            audioService.setAutoPlay(false);

            // start the service
            Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title will change with the new track, so the cached view is dropped and looked
            // up again on the next setTrackTitle.
            trackTitleView=null;   // will change, so clear persistent view
            // When the service is not bound yet, the same play intent is used to bind it;
            // onServiceConnected then refreshes the UI, otherwise updatePlayerUi runs now.
            if(!serviceBound) {
                // bind to the service for the first time
                serviceBinding=true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }


    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name, separate from the
     * activity-private preferences from getPreferences that store the list position and playback
     * state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.car.insurance.music.queen.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, then stores it with
     * commit, which writes synchronously, so the next getEffectiveRepeatMode call reads the new
     * value. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode=mode;
        }

        updateRepeatIcon(mode);

        // store mode for next run
        SharedPreferences prefs=getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor=prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reorders the local list through shuffle(); switching to SEQUENTIAL only
     * changes the mode field, and no reordering call is made here. The choice is then mirrored
     * onto the service's list, the icon and the stored preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null) {
            playlist.shuffleMode=mode;
            // Shuffling reorders this activity's list. The service's list is shuffled only if it
            // plays them in another order, so a shared instance is not shuffled twice.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist=(audioService != null) ? audioService.getPlaylist() : null;

        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode=mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local playlist the service's list is treated as differently ordered
                // and shuffled.
                boolean listsAreDifferent=(playlist != null) ? !currentPlaylist.hasSameOrder(playlist) : true;
                if(listsAreDifferent) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // store mode for next run
        SharedPreferences prefs=getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor=prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference takes priority. getStoredRepeatMode only returns null when getPrefs
     * returns null, because a missing key defaults to OFF; so on a first run the result is OFF
     * rather than the playlist's mode. The playlist, service and OFF fallbacks apply only when
     * there are no preferences.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode=getStoredRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode=playlist.repeatMode;
            } else if(audioService != null) {
                mode=audioService.getRepeatMode();
            } else {
                mode=Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getEffectiveRepeatMode: a missing key already yields SEQUENTIAL, so the
     * playlist and service fallbacks only apply when there are no preferences.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode=getStoredShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode=playlist.shuffleMode;
            } else if(audioService != null) {
                mode=audioService.getShuffleMode();
            } else {
                mode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored string must be a RepeatMode constant name; valueOf throws
     * IllegalArgumentException for anything else. setRepeatMode writes mode.name(), which always
     * round-trips.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode mode=null;
        SharedPreferences prefs=getPrefs();
        if(prefs != null) {
            String modeString=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode=Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Reads the key "PLAYLIST_MODE", which setShuffleMode writes; a missing key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode mode=null;
        SharedPreferences prefs=getPrefs();
        if(prefs != null) {
            String modeString=prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode=Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Reads the index written by savePlaybackState from this activity's private preferences; a
     * missing key scrolls to the first row.
     */
    private void restoreScrollPosition()
    {
        // Restore last list position
        SharedPreferences savePrefs=getPreferences(MODE_PRIVATE);
        if(savePrefs != null) {
            int listIndex=savePrefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible, together with
     * the playlist's player state name and current index. Nothing is saved when the layout manager
     * is missing; the playlist fields are skipped when there is no playlist.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null) {
            int firstVisibleIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleIndex == RecyclerView.NO_POSITION) {
                // We are not scrolled; choose the first item
                firstVisibleIndex=0;
            }
            // save last playback state
            SharedPreferences savePrefs=getPreferences(MODE_PRIVATE);
            if(savePrefs != null) {
                SharedPreferences.Editor editor=savePrefs.edit();
                if(editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, firstVisibleIndex);
                    if(playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Options menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is forced into the action bar when shareVisible is true and removed
        // otherwise. The refresh item is kept only for expandable playlists, and its reference is
        // stored so the refresh animation can expand and collapse it; a start requested before the
        // menu existed is applied here.
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                         menu);
        if(shareVisible) {
            MenuItem shareItem=menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove unused Action menu item so it doesn't take up space in the ActionBar
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem=menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem=null;
            menu.removeItem(R.id.refresh);
        }
        boolean result=super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the effective mode: SEQUENTIAL checks "off" and any
        // other mode checks "on".
        MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu=shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.ShuffleMode currentShuffleMode=getEffectiveShuffleMode();
                int shuffleId=(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem activeShuffleItem=shuffleSubMenu.findItem(shuffleId);
                if(activeShuffleItem != null) {
                    activeShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem=menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu=repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                int repeatId=R.id.repeat_mode_off;
                Playlist.RepeatMode currentRepeatMode=getEffectiveRepeatMode();
                // Maps each repeat mode to its submenu entry, with "off" as the starting choice.
                switch(currentRepeatMode) {
                    case OFF:
                        repeatId=R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId=R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId=R.id.repeat_mode_all;
                        break;
                }
                MenuItem activeRepeatItem=repeatSubMenu.findItem(repeatId);
                if(activeRepeatItem != null) {
                    activeRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled also go to super. The shuffle cases leave handled false, and
        // the repeat cases only set it when a playlist exists.
        boolean handled=false;
        switch(item.getItemId()) {

            // This entry always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;

            // Message order: the service's current title as "listening to <title>", plus the item
            // uri when the item is shareable; otherwise the local current item through
            // describeItem; otherwise the app name. Example: title "Song" with a shareable uri "u"
            // gives the listening_to text for "Song", then a space, then "u".
            case R.id.share: {
                String message="";
                if(audioService != null && audioService.hasTrack()) {
                    String title=audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message=getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem=audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isShareable()) {
                        if(message.length() > 0) {
                            message=message + " ";
                        }
                        message=message + audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track and the local list has a current
                    // index other than -1.
                    AudioItem currentItem=playlist.getCurrentItem();
                    message=describeItem(currentItem);
                }
                // The app-name fallback covers both an empty title and a service without a track
                // when no local current item exists.
                if(message.length() == 0) {
                    message=getString(R.string.listening_to, AppInfo.getAppName(this, titleResId));
                }
                Intent sendIntent=new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled=true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                break;

            // Saves the list position before the expansion replaces the list, so
            // restoreScrollPosition can return to it afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;

            // Sends the stop action to the service's class; without a service connection nothing
            // is sent, but the item still counts as handled.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled=true;
                break;


            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, this activity has a playlist and the service's
     * playlist is the same list; most playback UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }


    // Context menu methods

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the track position as its item id. The sound entries only appear when
        // their flags are set, and with the initial field values only the track info and share
        // entries are added; ringtone also requires a telephony radio.
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                AudioItem item=playlist.getItem(position);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled && hasTelephony()) {
                    menu.add(CM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled) {
                    menu.add(CM_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled) {
                    menu.add(CM_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                    menu.add(CM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position; -1 marks an entry that does not belong to this
        // screen, which goes straight to super.
        int position=menuItem.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch(menuItem.getGroupId()) {

            // Only records the item and opens the preparing dialog; onPrepareDialog starts the
            // actual metadata fetch based on pendingItem.
            case CM_TRACK_INFO:
                if(playlist != null) {
                    AudioItem item=playlist.getItem(position);
                    if(item != null) {
                        pendingItem=item;
                        showDialog(DIALOG_PREPARING_INFO);
                    }
                }
                break;

            // Assigning a system sound needs the write-settings grant first. Without it,
            // requestWriteSettings opens the system screen and onActivityResult retries setAsSound
            // when the user returns with the grant.
            case CM_RINGTONE:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setAsSound(CM_RINGTONE, position);
                    } else {
                        requestWriteSettings(CM_RINGTONE, position);
                    }
                }
                break;

            case CM_NOTIFICATION:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        setAsSound(CM_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(CM_NOTIFICATION, position);
                    }
                }
                break;

            case CM_ALARM:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        setAsSound(CM_ALARM, position);
                    } else {
                        requestWriteSettings(CM_ALARM,
                                             position);
                    }
                }
                break;

            // Builds a plain-text send intent from describeItem, falling back to the app name; a
            // missing item or playlist shows an error toast instead.
            case CM_SHARE:
                if(shareEnabled) {
                    Intent sendIntent=null;
                    if(playlist != null) {
                        AudioItem item=playlist.getItem(position);
                        if(item != null) {
                            String message=describeItem(item);
                            if(message.length() == 0) {
                                message=getString(R.string.listening_to, AppInfo.getAppName(this, titleResId));
                            }
                            sendIntent=new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Skips live streams and items that are not downloadable. It builds a play intent for
            // AudioService wrapped in a PendingIntent, plus a second PendingIntent that reloads
            // the playlist file, and hands them to the cache service, or to a DOWNLOAD intent when
            // the cache service is not bound. The two PendingIntents use separate request codes
            // from RequestCodes.next.
            case CM_DOWNLOAD_AND_PLAY: {
                if(playlist != null) {
                    AudioItem item=playlist.getItem(position);
                    if((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode=RequestCodes.next();
                        Playlist playlistRef=playlist;
                        String itemTitle=item.title;
                        Intent intent=new Intent("com.car.insurance.music.queen.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", position);
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                        if(playlistRef != null) {
                            intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_MANAGER_PREFIX", Audio488940_PlaylistManager.getActionPrefix());
                        if((itemTitle != null) && !itemTitle.isEmpty()) {
                            intent.putExtra("com.car.insurance.music.queen.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent=Audio488940_PlaylistManager.createLoadIntent(this, "Audio488940_playlist.json");
                        // The play intent carries a PendingIntent that loads the playlist file
                        // through the manager, together with the playlist id and the manager's
                        // action prefix.
                        intent.putExtra("com.car.insurance.music.queen.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlay=PendingIntent.getService(this, requestCode, intent, 0);
                        if(autoPlay != null) {
                            if(cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoPlay);
                            } else {
                                Intent cacheIntent=new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                              AudioCacheService.class);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same eligibility rule as download-and-play, but the download is started without any
            // play request.
            case CM_DOWNLOAD: {
                if(playlist != null) {
                    AudioItem item=playlist.getItem(position);
                    if((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent cacheIntent=new Intent("com.car.insurance.music.queen.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                          AudioCacheService.class);
                            cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.car.insurance.music.queen.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Only acts through a bound cache service; there is no intent fallback for this entry.
            case CM_DELETE:
                if(playlist != null && cacheService != null) {
                    AudioItem item=playlist.getItem(position);
                    if(item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both play entries start the chosen track through playTrack in the same way.
            case CM_PLAY: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CM_PLAY_NOW: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop only act when the chosen row is the current track of the playlist the
            // service is playing; otherwise they do nothing.
            case CM_PAUSE:
                if(audioService != null && playlist != null) {
                    boolean isSamePlaylist=playlist.isSameAs(audioService.getPlaylist());
                    if(isSamePlaylist && playlist.isCurrent(position)) {
                        audioService.errorCount=0; // reset cycle repeat count
                        audioService.setAutoPlay(false);
                        Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CM_STOP:
                if(audioService != null && playlist != null) {
                    boolean isSamePlaylist=playlist.isSameAs(audioService.getPlaylist());
                    if(isSamePlaylist && playlist.isCurrent(position)) {
                        audioService.errorCount=0; // reset cycle repeat count
                        audioService.setAutoPlay(false);
                        Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track of the playing list, the service seeks to 0 and the cached
            // progress is reset; for any other track only the cached progress is reset, which
            // needs the cache service. Rows are redrawn only when something was actually reset.
            case CM_RESTART: {
                boolean progressReset=false;
                if((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist=playlist.isSameAs(audioService.getPlaylist());
                    if(isSamePlaylist && playlist.isCurrent(position)) {
                        audioService.errorCount=0; // reset cycle repeat count
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressReset=true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressReset=true;
                    }
                    if(progressReset) {
                        RecyclerView.Adapter adapter=recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or sends a DELETE intent when it is not
            // bound.
            case CM_DELETE_CACHE_FILE: {
                if(playlist != null) {
                    AudioItem item=playlist.getItem(position);
                    if(item != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent=new Intent("com.car.insurance.music.queen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.car.insurance.music.queen.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports the event as consumed.
        return true;
    }

    // Ringtone, notification and alarm sounds

    private void setAsSound(int soundType, int position)
    {
        // The pending request and position are stored first because the permission answer arrives
        // later in a callback. Without storage permission, a rationale dialog or a direct request
        // follows, using the sound type as the request code so onRequestPermissionsResult can map
        // it back. With permission, the sound type is mapped to 1, 2 or 4, which getSoundTypeName
        // names as ringtone, notification and alarm.
        pendingPermRequest=soundType;
        pendingPermValue=position;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest=-1;
                                pendingPermValue=-1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermRequest, the sound type stored
                                // above.
                                ActivityCompat.requestPermissions(Audio488940.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
                                return;
                            default:
                                pendingPermRequest=-1;
                                pendingPermValue=-1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest=-1;
                        pendingPermValue=-1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch(soundType) {
            case CM_RINGTONE:
                startSetRingtone(position, 1);
                break;
            case CM_NOTIFICATION:
                startSetRingtone(position, 2);
                break;
            case CM_ALARM:
                startSetRingtone(position, 4);
                break;
            default:
                break;
        }
        // Pending values are cleared once the sound has been started here, since no callback will
        // need them.
        pendingPermRequest=-1;
        pendingPermValue=-1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives;
     * dismissing the dialog goes through the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The stored pendingPermValue supplies the track position, since the permission result carries
     * only the request code. An empty grantResults array, as on an interrupted request, starts
     * nothing. The pending values are cleared on every path, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
            case CM_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermValue, 1);
                }
                break;
            case CM_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermValue, 2);
                }
                break;
            case CM_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest=-1;
        pendingPermValue=-1;
    }

    private void requestWriteSettings(int soundType, int position)
    {
        // The sound type and position are stored so onActivityResult can retry setAsSound after
        // the system settings screen returns.
        pendingPermRequest=soundType;
        pendingPermValue=position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest=-1;
                        pendingPermValue=-1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package; the answer is
                        // handled in onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.car.insurance.music.queen"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default:
                        pendingPermRequest=-1;
                        pendingPermValue=-1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest=-1;
                pendingPermValue=-1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime grant for writing system settings, so the check is
        // treated as passed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // Track info dialog

    void onTrackInfoReady(final AudioItem item, final StreamInfo metadata)
    {
        // Clears the pending state at once so onSaveInstanceState no longer records a fetch in
        // progress, then posts the dialog work to handler, which was created with the activity on
        // the main thread. The preparing dialog is removed rather than dismissed so a later
        // showDialog builds it again and onPrepareDialog runs a new fetch.
        pendingTask=null;
        pendingItem=null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PREPARING_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY=0;
                    trackInfoShowing=true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    private boolean shouldFetchMetadata(String url)
    {
        // A null url, or the url recorded in lastBadHtml, is not fetched again.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // trackInfoView is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position. Both ways of closing the track info
        // dialog clear trackInfoShowing so a recreated activity does not reopen it.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog=new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                trackInfoShowing=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                trackInfoShowing=false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PREPARING_INFO: {
                ProgressDialog progressDialog=new ProgressDialog(this);
                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling only acts while a task is pending; removing the dialog lets
                        // the next request build a new one instead of reusing this one.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask=null;
                            pendingItem=null;
                            removeDialog(DIALOG_PREPARING_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog=super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the track info dialog each section is shown only when its string is non-empty, and a
        // missing title falls back to the "no title" text. For the preparing dialog the fetch for
        // pendingItem is started here, so it reruns whenever the dialog is shown again, including
        // after recreation.
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(trackInfoShowing && trackInfoView != null) {
                TextView titleText=trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
                View artistLine=trackInfoView.findViewById(R.id.artist_line);
                TextView artistText=trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading=trackInfoView.findViewById(R.id.album_heading);
                View albumLine=trackInfoView.findViewById(R.id.album_line);
                TextView albumText=trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading=trackInfoView.findViewById(R.id.year_heading);
                View yearLine=trackInfoView.findViewById(R.id.year_line);
                TextView yearText=trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine=trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling before layout would have no content to move through.
                        final ScrollView scrollView=trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_PREPARING_INFO) {
            // Picks the fetch by item type. A live stream uses a stream-info task, or shows empty
            // info at once when its url is marked bad. An asset opens its file descriptor from the
            // playlist folder. Anything else fetches remote metadata from the uri. Each task
            // reports back through a listener that ends in onTrackInfoReady.
            final AudioItem item=pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(shouldFetchMetadata(item.uri)) {
                        pendingItem=item;
                        Audio488940TrackLoadListener listener=new Audio488940TrackLoadListener(this, item);
                        StreamInfoTask task=new StreamInfoTask(listener);
                        pendingTask=task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, StreamInfo.empty());
                    return;
                }
                pendingItem=item;
                Audio488940TrackInfoCallback listener=new Audio488940TrackInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetMetadataTask task=new AssetMetadataTask(listener);
                    pendingTask=task;
                    try {
                        String uri=item.uri;
                        String folder=playlist != null ? playlist.folder : "Audio488940/playlist_10";
                        // Example: folder "Audio488940/playlist_10" and uri "a.mp3" give
                        // "Audio488940/playlist_10/a.mp3"; a null or empty folder uses the uri
                        // alone.
                        String path=folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        pendingTask=null;
                        pendingItem=null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // show what is known without the file metadata
                                    removeDialog(DIALOG_PREPARING_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY=0;
                                    trackInfoShowing=true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask task=new RemoteMetadataTask(listener);
                pendingTask=task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, as when the fetch finished before a recreation, the preparing
            // dialog is removed through a post, after the current showDialog call has completed.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PREPARING_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from the settings screen the grant is checked again; if it now exists
        // and a request is pending, setAsSound runs, which may still ask for storage permission.
        // Otherwise the pending values are cleared.
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingPermRequest != -1 && pendingPermValue != -1) {
                    setAsSound(pendingPermRequest, pendingPermValue);
                }
            } else {
                pendingPermRequest=-1;
                pendingPermValue=-1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only a phone type of
        // PHONE_TYPE_NONE reports no telephony.
        TelephonyManager telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startSetRingtone(int position, int ringtoneType)
    {
        // Checks in order: external storage mounted, playlist present, valid position, not a live
        // stream, and telephony for type 1. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and its result
        // broadcasts reach SetRingtoneReceiver.
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(position)) {
                    item=playlist.getItem(position);
                } else {
                    item=null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if(!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent=new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.car.insurance.music.queen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Type 4 is the alarm sound, 1 the ringtone and 2 the notification sound; any other value
        // throws IllegalArgumentException.
        if(ringtoneType != 4) {
            switch(ringtoneType) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isStorageMounted()
    {
        // "mounted" is the string value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the non-empty parts and appends the uri for
        // shareable items. Example: title "Song", artist "A", no album, year "1999" gives "Song
        // (A, 1999)", or "Song (A, 1999) u" when shareable with uri "u". Without a title the uri
        // alone is used, and the result is always wrapped in the listening_to string.
        String message="";
        if(item != null) {
            String title=item.title;
            if(title != null && title.length() > 0) {
                String artist=item.artist;
                String album=item.album;
                String year=item.year;
                boolean hasArtist=artist != null && artist.length() > 0;
                boolean hasAlbum=album != null && album.length() > 0;
                boolean hasYear=year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String text=title + " (";
                    if(hasArtist) {
                        text=text + artist;
                        if(hasAlbum) {
                            text=text + ", " + album;
                        }
                        if(hasYear) {
                            text=text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text=text + album;
                        if(hasYear) {
                            text=text + ", " + year;
                        }
                    } else if(hasYear) {
                        text=text + year;
                    }
                    title=text + ")";
                }
                message=item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri=item.uri;
                if(uri != null && uri.length() > 0) {
                    message=item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view)
    {
        // Play sends the play action with the local current index, or 0 without a playlist. Prev
        // and next go to the service when it plays this list; otherwise they only move the local
        // index and redraw the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF, each with a toast.
        if(view != null) {
            int id=view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // The service receives this playlist before the play intent, so the index in
                    // the intent refers to the list the service now holds.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount=0;
                    Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.car.insurance.music.queen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.car.insurance.music.queen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode=getEffectiveRepeatMode();
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set in onServiceConnected and nulled in onDestroy; most handlers check it for null because
     * broadcasts and clicks can arrive before the connection completes.
     */
    private AudioService audioService;
    private boolean serviceBound, cacheBound;
    /**
     * True from the bindService call until onStop, so onStart and playTrack do not start a second
     * binding while the first is pending.
     */
    private boolean serviceBinding;
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * After onServiceConnected this can be the very instance the service holds, so changes to its
     * index or modes are seen by both sides.
     */
    private Playlist playlist;
    private ActiveRequest infoDialog;
    /**
     * Started when the cache service connects and cancelled in onStop; its loops stop early once
     * it is cancelled.
     */
    private CacheRefreshTask cacheTask;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private boolean playlistExpandable;    // can tracklist be expanded?
    private boolean pendingAutoStart;    // if we autostart playlist, was autostart delayed waiting for expanding?
    private String statusText;    // track title display text, if any
    /**
     * -1 means no request is waiting; every path that finishes or abandons a request resets both
     * fields to -1.
     */
    private int pendingPermRequest=-1;  // sound type waiting for a permission
    private int pendingPermValue=-1;  // track position waiting for a permission
    private MenuItem refreshItem;
    private PlayerType playerType=PlayerType.STREAM;
    /**
     * Keys in the activity-private preferences written by savePlaybackState.
     */
    private static final String PREFERENCE_LIST_INDEX="listIndex";  // first visible position of file list
    private static final String PREFERENCE_PLAYER_STATE="playerState";
    private static final String PREFERENCE_CURRENT_TRACK="currentTrack";
    /**
     * A single Toast is reused, so a new message replaces the text of one already on screen
     * instead of queueing another toast.
     */
    private Toast toast=null;
    private int primaryColor=-536870913;
    private int secondaryColor=-536870913;
    private int swatchColor;
    /**
     * Track index from the launch intent, or -1; consumed by setupPlaylistAdapter or
     * onServiceConnected, whichever has a connected service first.
     */
    private int autoPlayIndex=-1;

    private View trackInfoView;

    private boolean ringtoneEnabled=false;
    private boolean notificationEnabled=false;
    private boolean alarmEnabled=false;
    private boolean shareEnabled=true;
    private boolean shareVisible=true;
    /**
     * volatile so a value written on any thread is seen by shouldFetchMetadata on the main thread.
     */
    volatile String lastBadHtml;
    private boolean titleBlinkOn=false;
    /**
     * Created during activity construction on the main thread, so posted runnables run there and
     * may touch dialogs and views.
     */
    private final Handler handler=new Handler();
    private int displayRotation=-1;

    /**
     * Each tick flips the visibility of the current time view, not the title; startTitleBlink runs
     * it while paused and resetTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer titleBlinker=new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if(currentTimeView != null) {
                if(titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn=!titleBlinkOn;
            }
        }
    });

    // Set up connection to audio service
    private ServiceConnection audioConnection=new ServiceConnection()
    {
        // Takes the service from the binder and refreshes the UI, then reconciles playlists: a
        // non-empty service list that is the same list replaces the local one, so both share one
        // instance; an empty or missing service list receives the local one. A track index from
        // the intent, or a deferred auto-start at track 0, is played only after this
        // reconciliation.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder=(ServiceBinder) service;
            audioService=(AudioService) binder.serviceRef.get();
            serviceBound=true;
            updatePlayerUi();
            if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTitleBlink();
            }
            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist=audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        // use the audio service's copy of the same playlist
                        playlist=servicePlaylist;
                        audioService.errorCount=0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service playlist is null or empty; give it the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount=0;   // reset cycle repeat count
                    audioService.setAutoPlay(false);
                }
                // Auto-play waits here when setupPlaylistAdapter ran before the service was
                // connected.
                if(autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex=-1;
                    pendingAutoStart=false;
                } else if(pendingAutoStart) {
                    playTrack(0);  // always start playback at track[0]
                    pendingAutoStart=false;
                }
            }
            updateModeIcons();
        }

        // Only the bound flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound=false;
        }
    };

    // Set up connection to cache service
    private ServiceConnection cacheConnection=new ServiceConnection()
    {
        // Loads the shared cache file, merges this screen's own cache file into it, then starts a
        // CacheRefreshTask. The task's activity field is set before execute because doInBackground
        // reads the playlist and both services through it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder=(ServiceBinder) service;
            cacheService=(AudioCacheService) binder.serviceRef.get();
            cacheBound=true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio488940_cache.dat");
            cacheTask=new CacheRefreshTask();
            cacheTask.activity=Audio488940.this;
            cacheTask.execute();
        }

        // A lost cache connection clears the bound flag so onStop does not unbind again.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound=false;
            infoDialog=null;
        }
    };

    // Set up UI
    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call because onStop drops the reference. When the
        // service plays this list the bar is enabled with the track's duration and position, a
        // value of -1 shows as 0:00, and progressRunnable is scheduled each second while playing.
        // Otherwise everything resets to the stopped state.
        seekBar=findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is only applied when no title is shown yet or the
                    // placeholder is showing, so a title set by a broadcast is not overwritten.
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition=audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration=audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only drags by the user seek the service, and
                // only while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // Also redraws the rows so no row keeps showing a playing state after the service
                // has moved to another list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");   // playback has been stopped
                setTotalTimeText("0:00");     // playback has been stopped
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // update row display
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends on
     * pause or stop; it also ends once onStop nulls seekBar.
     */
    private Runnable progressRunnable=new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPosition=audioService.getPosition();
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // PlaylistManager methods

    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age is passed
        // through unchanged.
        Intent intent=new Intent("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.LOAD", null, this, Audio488940_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488940_playlist.json");
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The playlist is handed to the manager through its static setter before the SAVE request
        // starts, so the manager has the list to write when it handles the request.
        Intent intent=new Intent("com.car.insurance.music.queen.Audio488940.PlaylistManager.action.SAVE", null, this, Audio488940_PlaylistManager.class);
        intent.putExtra("com.car.insurance.music.queen.PlaylistManager.extra.FILENAME", "Audio488940_playlist.json");
        Audio488940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // play/pause runtime controls

    private void setPlayPauseVisibility(boolean playing)
    {
        // The pause button is shown only when the given state is playing and this list is the one
        // the service plays; in every case one of the two buttons is visible and the other gone.
        boolean showPause=playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton=findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton=findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode currentMode)
    {
        // SHUFFLE keeps the current drawable and applies the primary tint; SEQUENTIAL and any
        // other mode restore the plain shuffle icon with the secondary tint.
        ImageButton shuffleButton=findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(currentMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode currentMode)
    {
        // ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS keeps the plain repeat
        // drawable with the primary tint, and OFF and any other mode use the plain drawable with
        // the secondary tint.
        ImageView repeatView=findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(currentMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastMessage)
    {
        // Empty or null messages are dropped; otherwise the shared toast is created on first use
        // and its text is replaced.
        if((toastMessage != null) && (toastMessage.length() > 0)) {
            if(toast == null) {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }



    private void setTotalTimeText(String timeText)
    {
        // The view is looked up lazily and cached; layouts without it are tolerated silently.
        if(totalTimeView == null) {
            totalTimeView=findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if(currentTimeView == null) {
            currentTimeView=findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when the view is missing, so the saved instance state and
        // later comparisons against the placeholder see the latest title.
        statusText=titleText;
        if(trackTitleView == null) {
            trackTitleView=findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void resetTitleBlink()
    {
        // Does nothing until currentTimeView has been looked up, since there is nothing to make
        // visible yet.
        if((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player state
     * in the background, and returns whether any entry changed; onPostExecute then redraws the
     * rows.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio488940		activity;

        @Override
        protected final void onPostExecute(Object boolResult)
        {
            // The result is the Boolean returned by doInBackground; a cancelled task does not
            // redraw.
            Boolean resultChanged=(Boolean) boolResult;
            if(!isCancelled() && resultChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With a service connected it also syncs play states for the current item; without one
            // only the pinned and downloaded states are reconciled.
            Playlist currentPlaylist=activity.playlist;
            boolean resultChanged=false;
            if((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean keepDownloads=CacheSettings.isEnabled();
                boolean autoDownload=CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist=activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem=isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize=activity.playlist.size();
                    for(int i=0; (i < playlistSize) && !isCancelled(); i++) {
                        // refresh status of this item
                        AudioItem item=activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUri=item.uri;
                            boolean isCurrentItem=item.matches(currentItem);
                            if(activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem=activity.cacheService.getItem(itemUri);
                                // A pinned entry is unpinned when caching is disabled or its file
                                // is gone. An unpinned DOWNLOADED entry is pinned when caching is
                                // on and the file exists, and otherwise reset to NONE. Example:
                                // keepDownloads false with a pinned entry leads to setPinned false
                                // and a redraw.
                                if(cacheItem.pinned) {
                                    if(!(keepDownloads && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(itemUri, false);
                                        resultChanged=true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    resultChanged=true;
                                }
                                CacheItem.CacheState itemState=cacheItem.state;
                                // With auto-download on, QUEUED downloadable items are downloaded.
                                // PLAYING or STREAMING entries that are not the service's current
                                // item on this list are marked STOPPED.
                                if(autoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if(((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    resultChanged=true;
                                }
                            }
                            // If audio service is playing this item, update its status
                            if(isCurrentPlaylist && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while the service
                                // plays and PAUSED when it is paused; in any other player state
                                // the loop moves on without marking a change.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                resultChanged=true;
                            }
                        }
                    }   // end for each item
                } else {
                    // Without a service only the pin rules apply; entries already consistent are
                    // skipped with continue, and any other entry that exists in the cache marks a
                    // change.
                    int playlistSize=activity.playlist.size();
                    for(int i=0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item=activity.playlist.getItem(i);
                        if(item != null) {
                            String itemUri=item.uri;
                            if(activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem=activity.cacheService.getItem(itemUri);
                                if(cacheItem.pinned) {
                                    if(keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(itemUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                resultChanged=true;
                            }
                        }
                    }
                }
            }   // end if have cache service
            return resultChanged;
        }
    }

    // Specific to Audio488940

    private void startRefreshAnimation()
    {
        // Expanding the refresh action view shows its progress animation; before the menu exists
        // only the flag is set, and onCreateOptionsMenu starts it later.
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady=false;
        } else {
            startProgressWhenReady=true;    // will start later
        }
    }

    private void stopRefreshAnimation()
    {
        // The flag is cleared in both cases so a later onCreateOptionsMenu does not restart the
        // animation.
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady=false;
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean cacheFileExists(String filename)
    {
        // The full path comes from the cache service; the result is false when the service is not
        // bound or the name is null or empty.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    private void fillTrackInfo(AudioItem item, StreamInfo metadata)
    {
        // StreamInfo.empty() is compared by reference. With real metadata the title becomes the
        // item title, two line separators and the song title; for item "Radio" and song "Tune"
        // that is "Radio", a blank line, then "Tune". Without metadata the title is the item title
        // and the stream section is empty. Artist, album and year are always cleared here, and the
        // description comes from the item.
        if(metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator=System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle=item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle=item.title;
            }
            // One line each: online or offline status (a non-zero status counts as online),
            // current and unique listeners, peak, maximum, then bitrate.
            trackInfoShoutcast=new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle=item.title;
            trackInfoShoutcast="";
        }
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription=item.description;
    }

    private void resetProgress()
    {
        // Looks the seek bar up again if onStop dropped it before zeroing the bar and the current
        // time.
        if(seekBar == null) {
            seekBar=findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink()
    {
        // Starts the blinker that toggles the current time view.
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Keeps the track position and state of the audio service's playlist in the new playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service's list equals the current `playlist`, only the player state is copied. If
        // it is neither equal to that nor the same list as newPlaylist, nothing is handed over.
        // Otherwise the index is taken from the service's list when its item matches the playing
        // item, else searched in newPlaylist by item and then by uri, and applied when valid. The
        // service then receives newPlaylist; when it had no list at all it simply receives the new
        // one.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index=servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem=audioService.getCurrentItem();
                        if(currentItem != null) {
                            index=newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index=newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index=-1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState=audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount=0;
        }
    }

    private void updateModeIcons()
    {
        // Refreshes both mode icons from the effective modes, so stored preferences win over the
        // playlist's own fields.
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }
}
