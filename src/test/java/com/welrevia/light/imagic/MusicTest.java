/*
 * Exercises a lamp page's music tab, its player service and the palette and interval editor under
 * Robolectric. Each test starts with Bluetooth on, three tracks in the media library and one lamp
 * added, then opens the page's music tab. Tests press buttons through tap() and check the screen,
 * the MediaPlayer in MusicService's player field, and the bytes the Lamp helper holds under keys
 * such as ffb3. The state preferences carry the current track and the per-mode intervals into a
 * later start.
 */
package com.welrevia.light.imagic;

import static com.welrevia.light.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsatia.light.R;
import com.welrevia.light.Ui;
import com.welrevia.light.imagic.sticker.RGBView;

import host.Lamp;
import host.MediaLibrary;
import host.Phone;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The music tab, its player service and the music-mode editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
	/**
	 * Same order as the library entries added in the set-up, so PATHS[i] is the data source
	 * expected when row i plays.
	 */
	private static final String[] PATHS = { "/sdcard/Music/one.mp3", "/sdcard/Music/two.mp3", "/sdcard/Music/three.mp3" };
	private final Lamp lamp = new Lamp("AA:BB:CC:DD:EE:01");
	private MainActivity main;
	private ActivityController<MainFrangmentActivity> controller;
	/**
	 * Root of the page's window, so tap() and the helpers below reach any of the tab's views, not
	 * only those under the list.
	 */
	private View tab;

	/**
	 * The MyApp flags are static, so they are reset here rather than left over from an earlier
	 * test.
	 */
	@Before
	public void openTheMusicTab() throws Exception {
		Phone.bluetoothOn();
		MediaLibrary.clear();
		MediaLibrary.add("One", "A", 125000, PATHS[0]);
		MediaLibrary.add("Two", "B", 61000, PATHS[1]);
		MediaLibrary.add("Three", "C", 30000, PATHS[2]);
		MediaLibrary.install();
		MyApp.isGroupControl = false;
		MyApp.isonplay = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Ui.addLamp(main, lamp);
		openTab();
	}

	/** A playing track keeps the service's progress thread broadcasting: stop it. */
	@After
	public void stopPlaying() {
		if (player().isPlaying())
			player().pause();
	}

	/**
	 * Row 0 of the main list starts the lamp's page. Robolectric only records that intent, so it
	 * is built into a real activity here. Also called again by a test after emptying the library,
	 * which replaces controller and tab.
	 */
	private void openTab() throws Exception {
		Ui.click((ListView) main.findViewById(R.id.mlistView1), 0);
		controller = Robolectric.buildActivity(MainFrangmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		controller.get().findViewById(R.id.bt_minmusic).performClick();
		idle();
		Phone.startServices();
		tab = controller.get().findViewById(R.id.listView1).getRootView();
	}

	private void tap(int id) {
		tab.findViewById(id).performClick();
		idle();
	}

	/**
	 * Reads the service's private field on each call, so it sees the player as it stands after the
	 * latest tap.
	 */
	private MediaPlayer player() {
		return ReflectionHelpers.getField(Phone.service(MusicService.class), "player");
	}

	private String playing() {
		return ((TextView) tab.findViewById(R.id.tvname)).getText().toString();
	}

	private int playIcon() {
		return shadowOf(((ImageButton) tab.findViewById(R.id.bt_play)).getDrawable()).getCreatedFromResId();
	}

	private int rowColour(int row) {
		return ((TextView) Ui.row((ListView) tab.findViewById(R.id.listView1), row).findViewById(R.id.tv_musicitem)).getCurrentTextColor();
	}

	@Test
	public void listsThePhonesTracksAndMarksTheCurrentOne() {
		assertEquals(Arrays.asList("One", "Two", "Three"), Ui.texts((ListView) tab.findViewById(R.id.listView1), R.id.tv_musicitem));
		assertEquals("One", playing());
		// The time field shows the current track's length: 125000 ms is 2 min 5 s, shown as 02:05.
		assertEquals("02:05", ((TextView) tab.findViewById(R.id.time)).getText().toString());
		assertEquals(Color.BLUE, rowColour(0));
		assertEquals(Color.WHITE, rowColour(1));
	}

	@Test
	public void playWithoutTracksSaysThereIsNoMusic() throws Exception {
		MediaLibrary.clear();
		openTab();
		tap(R.id.bt_play);
		assertEquals(main.getString(R.string.nomusic), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playAndPauseDriveThePlayerAndTheLampEffect() {
		tap(R.id.bt_play);
		assertTrue(player().isPlaying());
		assertEquals(DataSource.toDataSource(PATHS[0]), shadowOf(player()).getDataSource());
		assertEquals(R.drawable.pause, playIcon());
		// While playing, ffb3 is mode 2 followed by four bytes of 30, the value each mode's
		// interval slider shows by default in the editor test below. Pausing sets the first byte
		// to 0.
		assertArrayEquals(new byte[] { 2, 30, 30, 30, 30 }, lamp.value("ffb3"));
		tap(R.id.bt_play);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.play, playIcon());
		assertEquals(0, lamp.value("ffb3")[0]);
	}

	@Test
	public void nextPreviousAndPickMoveThroughTheTracks() {
		// Starting from One: next gives Two, previous gives One, and previous again wraps to
		// Three. Next from Three wraps back to One.
		tap(R.id.bt_next);
		assertEquals("Two", playing());
		assertEquals(Color.BLUE, rowColour(1));
		assertEquals(DataSource.toDataSource(PATHS[1]), shadowOf(player()).getDataSource());
		tap(R.id.bt_pre);
		tap(R.id.bt_pre);
		assertEquals("Three", playing());
		assertEquals(DataSource.toDataSource(PATHS[2]), shadowOf(player()).getDataSource());
		tap(R.id.bt_next);
		assertEquals("One", playing());
		// Picking a row both makes it current and starts it playing.
		Ui.click((ListView) tab.findViewById(R.id.listView1), 1);
		assertEquals("Two", playing());
		assertEquals(Color.BLUE, rowColour(1));
		assertTrue(player().isPlaying());
	}

	@Test
	public void releasingTheBarSeeks() {
		tap(R.id.bt_play);
		SeekBar bar = tab.findViewById(R.id.seek);
		// setProgress alone does not seek; only releasing the bar, simulated through its listener,
		// does. The 1000 ms tolerance allows for the track moving on while it plays.
		bar.setProgress(42000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(42000, player().getCurrentPosition(), 1000);
	}

	@Test
	public void effectButtonsSwitchTheLampModeWhilePlaying() {
		tap(R.id.bt_play);
		tap(R.id.bt_baoshan);
		assertEquals(1, lamp.value("ffb3")[0]);
		assertEquals(Color.BLUE, ((Button) tab.findViewById(R.id.bt_baoshan)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((Button) tab.findViewById(R.id.bt_jianbian)).getCurrentTextColor());
		tap(R.id.bt_jianbian);
		assertEquals(2, lamp.value("ffb3")[0]);
		assertEquals(Color.WHITE, ((Button) tab.findViewById(R.id.bt_baoshan)).getCurrentTextColor());
		assertEquals(Color.BLUE, ((Button) tab.findViewById(R.id.bt_jianbian)).getCurrentTextColor());
	}

	@Test
	public void keepsTheTrackAndPlaceForTheNextStart() throws Exception {
		// Two is index 1. After the seek to 7000 ms and a play toggle, destroying the page must
		// store index 1, and a fresh MyApp.onCreate must read the same track and place back.
		tap(R.id.bt_next);
		SeekBar bar = tab.findViewById(R.id.seek);
		bar.setProgress(7000);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		tap(R.id.bt_play);
		controller.destroy();
		assertEquals(1, main.getSharedPreferences("state", Context.MODE_PRIVATE).getInt("index", -1));
		MyApp.getInstance().onCreate();
		assertEquals(1, MyApp.getInstance().getCurrent());
		assertEquals(7000, MyApp.getInstance().getProgress(), 1000);
	}

	@Test
	public void aDestroyedPlayerServiceLetsGoOfItsPlayerAndTakesNoMoreCommands() {
		tap(R.id.bt_play);
		MediaPlayer playing = player();
		// onDestroy is called directly: the player it held must reach END, and no receiver may
		// remain for the control broadcast.
		Phone.service(MusicService.class).onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
		assertTrue(shadowOf(main.getApplication()).getReceiversForIntent(new Intent("com.musicplayertest.contorl")).isEmpty());
	}

	private CustomMusicModeActivity openEditor() {
		tap(R.id.bt_edit);
		Intent edit = shadowOf(main.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(CustomMusicModeActivity.class, edit).setup().get();
	}

	private static int[] swatches(CustomMusicModeActivity editor) {
		int[] ids = { R.id.select_one, R.id.select_two, R.id.select_three, R.id.select_four, R.id.select_five,
				R.id.select_six, R.id.select_seven, R.id.select_eight };
		int[] colours = new int[8];
		for (int i = 0; i < 8; i++)
			colours[i] = ((ColorDrawable) editor.findViewById(ids[i]).getBackground()).getColor();
		return colours;
	}

	@Test
	public void paletteEditorShowsTheLampsPaletteAndSendsTheDraggedColours() {
		tap(R.id.bt_play);
		// Waits until MyApp.lampColors holds this lamp with the second green byte at 255, so the
		// editor opens on the lamp's palette.
		Ui.waitFor(() -> MyApp.getInstance().lampColors.containsKey(lamp.address)
				&& MyApp.getInstance().lampColors.get(lamp.address).greenBytes[1] == (byte) 255);
		CustomMusicModeActivity editor = openEditor();
		assertFalse(player().isPlaying());
		int[] palette = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK };
		assertArrayEquals(palette, swatches(editor));
		RGBView stickers = (RGBView) ((LinearLayout) editor.findViewById(R.id.rgb_layout)).getChildAt(0);
		Object list = ReflectionHelpers.getField(stickers, "stickerBitmapList");
		// All eight stickers must be loaded before the drag.
		Ui.waitFor(() -> (Integer) ReflectionHelpers.getField(list, "size") == 8);
		// A 300 x 300 size puts the drag coordinates inside the view.
		Ui.layout(stickers, 300, 300);
		Ui.drag(stickers, 150, 120, 160, 130);
		assertEquals(0xFFFF8000, ((ColorDrawable) editor.findViewById(R.id.select_eight).getBackground()).getColor());
		editor.findViewById(R.id.finish).performClick();
		// Finish sends one byte per swatch under each of three keys. For swatch eight, 0xFFFF8000
		// gives 0xFF under ffb9, 0x80 under ffba and 0 under ffbb. So ffba is each swatch's middle
		// byte: 0 for red, 0xFF for green, 0 for blue and the blacks, 0x80 for orange.
		Ui.waitFor(() -> lamp.value("ffba")[7] == (byte) 0x80);
		assertEquals((byte) 0xFF, lamp.value("ffb9")[7]);
		assertEquals(0, lamp.value("ffbb")[7]);
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0, 0, 0, 0, 0, (byte) 0x80 }, lamp.value("ffba"));
		palette[7] = 0xFFFF8000;
		// Reopening shows the dragged colour kept in slot eight.
		assertArrayEquals(palette, swatches(openEditor()));
	}

	@Test
	public void intervalsAreSetPerModeSavedAndSentWithTheNextMode() {
		CustomMusicModeActivity editor = openEditor();
		RangeSeekBar<?> slider = editor.findViewById(R.id.music_model_rang_seekbar);
		editor.findViewById(R.id.fade_away).performClick();
		assertEquals(30.0, (Double) ReflectionHelpers.getField(slider, "selectedMax"), 0);
		Ui.layout(slider, 400, 64);
		// Dragging from x 100 to 200 on a 400 px slider moves selectedMax from 30 to 53 for
		// fade_away. Switching to gradual then shows its own 30, so each mode keeps its own value.
		Ui.drag(slider, 100, 32, 200, 32);
		editor.findViewById(R.id.gradual).performClick();
		assertEquals(30.0, (Double) ReflectionHelpers.getField(slider, "selectedMax"), 0);
		editor.findViewById(R.id.finish).performClick();
		// Stored under the lamp's address as NAME,value pairs joined by semicolons.
		assertEquals("FADE,53;SLIDE,30;WALTZ,30;DISCO,30",
				main.getSharedPreferences("state", Context.MODE_PRIVATE).getString(lamp.address, ""));
		MyApp.getInstance().getLampDevice(lamp.address).intervals[3] = 30;
		editor = openEditor();
		editor.findViewById(R.id.fade_away).performClick();
		slider = editor.findViewById(R.id.music_model_rang_seekbar);
		assertEquals(53.0, (Double) ReflectionHelpers.getField(slider, "selectedMax"), 0);
		MyApp.getInstance().getLampDevice(lamp.address).sendMode(2);
		// Mode 2 and four interval bytes go under ffb3, and the 53 set for fade_away is the last
		// of them.
		assertArrayEquals(new byte[] { 2, 30, 30, 30, 53 }, lamp.value("ffb3"));
	}
}
