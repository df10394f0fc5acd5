/*
 * Builds the whole reminder settings screen in code and rebuilds the view tree from
 * SharedPreferences each time a setting changes. Toggles, pickers and dialogs write a preference
 * and call redraw, which keeps the scroll offset and calls draw to re-create every view; draw ends
 * with refreshStatus. Actions that post notifications go through runWithPermission, which on
 * Android 13+ may park the action in pendingAction until onRequestPermissionsResult. The
 * notification guide dialog's views live in fields that are non-null only while it is open, and
 * onSaveInstanceState and onCreate use that to reopen it after recreation. Preference listening
 * runs only between onResume and onPause.
 */
package cn.ixvilia.awareness;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * ARGB colours: green fills primary buttons and is the phone accent, and lightGreen is the
	 * watch accent and the watch text colour of secondary buttons.
	 */
	private static final int green = 0xff335e4d;
	private static final int ink = 0xff25372f;
	private static final int lightGreen = 0xffb5d7b5;
	private SharedPreferences prefs;
	/**
	 * Set once in onCreate from the watch hardware feature; almost every size, padding and colour
	 * choice below branches on it.
	 */
	private boolean watch;
	/**
	 * These three are replaced on every draw. card always points at the panel created last, so
	 * toggle, select and text(card, ...) append to that panel.
	 */
	private ScrollView scroll;
	private LinearLayout page;
	private LinearLayout card;
	private TextView title;
	private TextView status;
	private TextView history;
	/**
	 * These three views exist only while the notification guide dialog is open. Its dismiss
	 * listener nulls them, so every method that updates them checks for null first.
	 */
	private TextView notificationCheck;
	private TextView notificationTestResult;
	private TextView lockTestStatus;
	private Button start;
	/**
	 * Names the action ("enable", "test" or "lockTest") that is waiting for the notification
	 * permission result; it is saved in the instance state so it survives recreation.
	 */
	private String pendingAction;
	private int scrollPosition;
	/**
	 * Holds at most one preview player; it is released on completion, before a new preview, and in
	 * onPause.
	 */
	private MediaPlayer chimePreview;
	/**
	 * Blocks a second import thread while one is running; it is only read and written on the UI
	 * thread.
	 */
	private boolean chimeImportInProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		watch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
		prefs = Reminders.prefs(this);
		// Restored before draw so a permission result that arrives after recreation can still run
		// the parked action.
		if (savedInstanceState != null) {
			pendingAction = savedInstanceState.getString("pending");
		}
		draw();
		// The guide is reopened after draw so its fields point at views in the new dialog; an
		// empty saved result keeps the result line hidden.
		if (savedInstanceState != null && savedInstanceState.getBoolean("notificationGuideOpen")) {
			showNotificationGuide();
			showNotificationTestResult(savedInstanceState.getString("notificationTestResult", ""));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pending", pendingAction);
		// Whether the guide is open is derived from notificationTestResult, because the dialog's
		// dismiss listener sets it back to null.
		outState.putBoolean("notificationGuideOpen", notificationTestResult != null);
		if (notificationTestResult != null) {
			outState.putString("notificationTestResult", notificationTestResult.getText().toString());
		}
	}
	
	private int dp(float value) {
		// Converts dp to pixels, rounding to the nearest pixel; with density 2.75, dp(18) gives
		// round(49.5) = 50.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
	/**
	 * Light text on the dark watch background, dark text on the light phone background.
	 */
	private int fg() {
		return watch ? 0xfff1f4eb : ink;
	}
	private int secondary() {
		return watch ? 0xffb9c9bf : 0xff515758;
	}
	private GradientDrawable surface(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(radius));
		return drawable;
	}
	/**
	 * Creates a label, appends it to layout and returns it so callers can update it later; size is
	 * in sp because setTextSize(float) uses that unit.
	 */
	private TextView text(LinearLayout layout, String value, int size, int color, boolean bold) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextColor(color);
		view.setTextSize(size);
		view.setIncludeFontPadding(false);
		if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		view.setPadding(0, dp(3), 0, dp(3));
		layout.addView(view);
		return view;
	}
	private void hero(String value, int size, int color, boolean bold) {
		TextView view = text(page, value, size, color, bold);
		view.setGravity(Gravity.CENTER);
	}
	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}
	/**
	 * Starts a new rounded card that fills the page width and makes it the target of later widgets.
	 */
	private void panel(String description) {
		card = column();
		int padding = dp(watch ? 10 : 18);
		card.setPadding(padding, padding, padding, padding);
		card.setBackground(surface(watch ? 0xff192a23 : Color.WHITE, watch ? 16 : 22));
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.topMargin = dp(watch ? 7 : 12);
		page.addView(card, layout);
		text(card, description, watch ? 14 : 18, fg(), true);
	}
	private Button button(LinearLayout layout, String value, boolean primary, Runnable click) {
		Button item = new Button(this);
		item.setAllCaps(false);
		item.setText(value);
		item.setTextSize(watch ? 13 : 16);
		item.setMinHeight(dp(watch ? 40 : 48));
		item.setMinimumWidth(0);
		// Primary buttons get white text on green; other buttons get green text, which is lighter
		// on the watch.
		item.setTextColor(primary ? Color.WHITE : watch ? lightGreen : green);
		item.setBackground(surface(primary ? green : watch ? 0xff293f34 : 0xffe9f0e6, 18));
		item.setPadding(dp(5), dp(4), dp(5), dp(4));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(6);
		layout.addView(item, params);
		item.setOnClickListener(view -> click.run());
		return item;
	}
	private void toggle(String label, final String key) {
		Switch item = new Switch(this);
		item.setText(label);
		item.setTextColor(fg());
		item.setTextSize(watch ? 14 : 16);
		item.setMinHeight(dp(watch ? 42 : 50));
		// Every switch defaults to on except "mirror", which defaults to off.
		item.setChecked(prefs.getBoolean(key, !"mirror".equals(key)));
		card.addView(item);
		item.setOnCheckedChangeListener((view, checked) -> {
			prefs.edit().putBoolean(key, checked).apply();
			// Redrawing matters here: switching vibration or sound adds or removes the rows that
			// depend on it.
			redraw();
		});
	}
	/**
	 * Shows a button labelled with the current choice; picking an item stores values[item], not
	 * its index, so labels and values must line up.
	 */
	private void select(String label, final String key, int current, String[] labels, final int[] values) {
		int index = 0;
		// If current matches no value, index stays 0 and the first label is shown. Example:
		// strength 3 matches values[2], so the button shows the third label.
		for (int i = 0; i < values.length; i++) if (values[i] == current) index = i;
		int selected = index;
		button(card, label + " · " + labels[index], false, () ->
				new AlertDialog.Builder(this).setTitle(label).setSingleChoiceItems(labels, selected, (dialog, item) -> {
					prefs.edit().putInt(key, values[item]).apply();
					dialog.dismiss();
					redraw();
				}).setNegativeButton("取消", null).show());
	}
	/**
	 * Lets the user pick 1 to 180 minutes, defaulting to 5.
	 */
	private void interval() {
		NumberPicker picker = new NumberPicker(this);
		picker.setMinValue(1);
		picker.setMaxValue(180);
		picker.setValue(prefs.getInt("minutes", 5));
		picker.setWrapSelectorWheel(false);
		new AlertDialog.Builder(this).setTitle("提醒间隔（分钟）").setView(picker)
				.setNegativeButton("取消", null).setPositiveButton("保存", (dialog, item) -> {
					// clearFocus commits a value typed into the picker's text field before
					// getValue reads it.
					picker.clearFocus();
					prefs.edit().putInt("minutes", picker.getValue()).apply();
					// Rescheduling only happens while reminders are on, so a new interval takes
					// effect without a restart.
					if (prefs.getBoolean("enabled", false)) Reminders.schedule(this);
					redraw();
				}).show();
	}
	private void redraw() {
		// The old ScrollView's offset must be read before draw replaces it.
		scrollPosition = scroll.getScrollY();
		draw();
	}
	/**
	 * Throws away the current view tree and builds a new one from the current preferences.
	 */
	private void draw() {
		scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setBackgroundColor(watch ? 0xff0b130f : 0xfff6f4ec);
		page = column();
		int padding = dp(watch ? 19 : 20);
		page.setPadding(padding, dp(watch ? 28 : 25), padding, dp(watch ? 36 : 24));
		scroll.addView(page);
		// Pads the scroll view by the system bar insets so content is not drawn under the status
		// or navigation bars.
		scroll.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
			return insets;
		});
		setContentView(scroll);
		int accent = watch ? lightGreen : green;
		hero("第十三届导师班专属", watch ? 12 : 15, accent, true);
		hero("意识", watch ? 27 : 36, fg(), true);
		hero("你现在身体感觉怎么样？", watch ? 14 : 21, fg(), true);
		hero("放松：脑、颈、肩、胸、腹", watch ? 12 : 15, secondary(), false);
		panel("全天提醒");
		title = text(card, "", watch ? 22 : 30, accent, true);
		status = text(card, "", watch ? 12 : 14, secondary(), false);
		button(card, "设置提醒间隔", false, this::interval);
		// The same button stops reminders when they are on, and otherwise asks for permission and
		// enables them.
		start = button(card, "开启提醒", true, () -> {
			if (prefs.getBoolean("enabled", false)) {
				Reminders.stop(this);
				refreshStatus();
			} else runWithPermission("enable");
		});
		panel("提醒方式");
		toggle("震动", "vibration");
		toggle("磬声", "sound");
		// The count and strength pickers appear only while vibration is on.
		if (prefs.getBoolean("vibration", true)) {
			select("震动次数", "count", prefs.getInt("count", 2), new String[]{"两下", "三下", "四下", "五下"}, new int[]{2, 3, 4, 5});
			select("震动强度", "strength", prefs.getInt("strength", 2), new String[]{"轻", "中", "强"}, new int[]{1, 2, 3});
		}
		if (prefs.getBoolean("sound", true)) {
			// The current volume comes from Reminders.volume rather than a default read straight
			// from prefs.
			select("磬声音量", "volume", Reminders.volume(this),
					new String[]{"25%", "50%", "75%", "100%"}, new int[]{25, 50, 75, 100});
			if (!watch) button(card, "试听磬声", false, this::previewChime);
		}
		text(card, "同时开启会按所选次数、强度与音量组合提醒。都关闭时只显示通知。", watch ? 12 : 14, secondary(), false);
		// On the watch the test runs at once; on the phone it opens the guide, which has its own
		// test button.
		if (watch) button(card, "测试提醒", false, () -> runWithPermission("test"));
		else button(card, "测试提醒与通知设置", false, this::showNotificationGuide);
		history = text(card, "", watch ? 11 : 13, secondary(), false);
		panel("提醒时间 · 全天");
		text(card, "勿扰开启时跳过本次提醒，退出后继续。睡眠模式若同步开启勿扰，也会跳过。", watch ? 12 : 14, secondary(), false);
		button(card, "睡眠、静音与锁屏提醒", false, this::help);
		if (!watch) {
			toggle("允许手表同步通知", "mirror");
			text(card, "手表没有安装「意识」时，可在配套应用中允许转发「意识」通知。已独立开启手表提醒时，建议关闭同步，以免重复。", 13, secondary(), false);
		}
		// Offered only on Android 12+ watches while the exact-alarm check in Reminders.exact
		// fails.
		if (watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Reminders.exact(this)) {
			button(card, "允许更准时的提醒", false, this::openExactAlarmSettings);
		}
		TextView footer = text(page, "由示例书院·第十三届导师班·AI会制作", watch ? 11 : 13, accent, false);
		footer.setPadding(0, dp(20), 0, 0);
		footer.setGravity(Gravity.CENTER);
		// refreshStatus needs title, status, start and history, so it must come after they are
		// created.
		refreshStatus();
		// Posted so the scroll happens after layout; scrolling before then would be clamped to 0,
		// because the content has no height yet.
		scroll.post(() -> scroll.scrollTo(0, scrollPosition));
	}
	private void help() {
		new AlertDialog.Builder(this).setTitle("全天提醒的效果")
				.setMessage("在系统设置中搜索“勿扰”或“睡眠模式”。想在睡眠时暂停提醒，可让睡眠模式同时开启勿扰。\n\n"
						+ "在“应用 → 意识 → 通知”可控制通知和锁屏显示。静音模式下能否震动取决于设备的触感设置；实际磬声音量还受通知音量影响。\n\n"
						+ "省电或深度休眠可能延后短间隔提醒。手机与手表分别开启，各自在本机提醒。")
				.setPositiveButton("知道了", null).show();
	}
	/**
	 * Builds a scrollable dialog with a live permission and channel summary, a test button,
	 * channel tips, a lock-screen test and device-specific background tips.
	 */
	private void showNotificationGuide() {
		ScrollView scrollView = new ScrollView(this);
		LinearLayout layout = column();
		layout.setPadding(dp(20), dp(12), dp(20), dp(12));
		scrollView.addView(layout);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("测试提醒与通知设置").setView(scrollView)
				.setPositiveButton("完成", null).create();
		notificationCheck = text(layout, "", 14, secondary(), false);
		// notificationCheck must be assigned before this call, because the update returns early
		// while the field is null.
		updateNotificationCheck();
		button(layout, "测试提醒", true, () -> runWithPermission("test"));
		notificationTestResult = text(layout, "", 14, fg(), false);
		// A polite live region lets accessibility services announce the test result when it
		// changes.
		notificationTestResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		notificationTestResult.setVisibility(View.GONE);

		text(layout, "允许「意识」发送通知", 16, fg(), true);
		button(layout, "打开应用通知设置", false, this::openAppNotificationSettings);

		text(layout, "当前提醒类别", 16, fg(), true);
		if (prefs.getBoolean("sound", true)) {
			text(layout, "如果系统没有选中磬声，在「声音」里找「" + ChimeLibrary.title(Reminders.volume(this))
					+ "」。有些手机会把磬声放在「本地铃声」里。", 14, secondary(), false);
			// The add-to-system button is shown only on Android 10 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				text(layout, "如果列表里没有磬声，先点「添加磬声到系统」。", 14, secondary(), false);
				button(layout, "添加磬声到系统", false, this::addChimeToSystem);
			}
		}
		text(layout, "想震动就打开「振动」。悬浮通知和锁屏显示按需要开启。", 14, secondary(), false);
		text(layout, "测试和自动提醒共用这组设置。调整磬声音量或震动组合后，手机可能使用另一组通知类别。", 14, secondary(), false);
		button(layout, "打开当前通知类别", false, this::openChannelSettings);

		text(layout, "验证锁屏提醒", 16, fg(), true);
		Switch lockSwitch = new Switch(this);
		lockSwitch.setText("锁屏优先");
		lockSwitch.setTextColor(fg());
		lockSwitch.setTextSize(16);
		lockSwitch.setMinHeight(dp(48));
		lockSwitch.setChecked(Reminders.lockPriority(this));
		// Saves lockPriority, reschedules if reminders are on so the change applies now, then
		// updates the pending lock test through Reminders.refreshLockTest.
		lockSwitch.setOnCheckedChangeListener((view, checked) -> {
			prefs.edit().putBoolean("lockPriority", checked).apply();
			if (prefs.getBoolean("enabled", false)) Reminders.resumeSchedule(this);
			Reminders.refreshLockTest(this);
		});
		layout.addView(lockSwitch);
		text(layout, "锁屏后经常延迟时可开启。需要精确计时权限，系统可能显示闹钟图标，耗电也可能增加。", 14, secondary(), false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Reminders.exact(this)) {
			text(layout, "锁屏或省电时如果提醒延迟，可以允许「闹钟和提醒」权限。", 14, secondary(), false);
			button(layout, "打开闹钟和提醒设置", false, this::openExactAlarmSettings);
		}
		button(layout, "锁屏测试（20 秒）", false, () -> runWithPermission("lockTest"));
		lockTestStatus = text(layout, "", 14, fg(), false);
		updateLockTestStatus();

		// Adds a section only on recognised device families and adds nothing elsewhere.
		addBackgroundSettings(layout);
		dialog.setOnDismissListener(ignored -> {
			notificationCheck = null;
			notificationTestResult = null;
			lockTestStatus = null;
		});
		dialog.show();
	}
	private void addBackgroundSettings(LinearLayout layout) {
		// Manufacturer and brand are lowercased with Locale.ROOT so the substring checks do not
		// depend on the user's locale.
		String device = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
		String instruction;
		if (device.contains("xiaomi") || device.contains("redmi") || device.contains("poco")) {
			instruction = "小米／Redmi／POCO：打开「意识」的应用信息，把「省电策略」设为「无限制」。"
					+ "仍延迟时，可在设置搜索「后台自启动」，检查「意识」是否已允许。";
		} else if (device.contains("samsung")) {
			instruction = "三星：打开「设置 → 电池 → 后台使用限制」，将「意识」从休眠或深度休眠列表移出，"
					+ "再加入「从不自动休眠的应用」。";
		} else if (device.contains("huawei") || device.contains("honor")) {
			// The same advice covers both brands; only the displayed brand name differs.
			String name = device.contains("honor") ? "荣耀" : "华为";
			instruction = name + "：在设置搜索「应用启动管理」，找到「意识」，关闭自动管理，再允许自启动、关联启动和后台活动。";
		} else return;
		text(layout, "解锁后才收到提醒", 16, fg(), true);
		text(layout, instruction, 14, secondary(), false);
		text(layout, "如果测试显示熄屏时已发送，但锁屏上看不到，请检查「当前通知类别」的锁屏显示。", 14, secondary(), false);
		button(layout, "打开系统设置", false, () -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
	}
	private void showNotificationTestResult(String message) {
		// Does nothing once the guide is closed; an empty message hides the line, and the
		// permission summary is refreshed as well.
		if (notificationTestResult == null) return;
		notificationTestResult.setText(message);
		notificationTestResult.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
		updateNotificationCheck();
	}
	private void updateLockTestStatus() {
		if (lockTestStatus == null) return;
		long due = prefs.getLong("lockTestDue", 0L);
		String message = prefs.getString("lockTestResult", "");
		// A positive lockTestDue means a test is still pending. It is compared with
		// elapsedRealtime, so a due time in the past shows the waiting message instead of the
		// stored result.
		if (due > 0L) {
			message = due <= SystemClock.elapsedRealtime()
					? "已到计划时间，仍在等待系统触发。"
					: "已安排测试，请现在锁屏，约 20 秒后查看。";
		}
		lockTestStatus.setText(message);
		lockTestStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
	}
	private void addChimeToSystem() {
		if (chimeImportInProgress) return;
		// The volume is read on the UI thread before the worker starts, so the success dialog
		// names the same chime that was added.
		int volume = Reminders.volume(this);
		chimeImportInProgress = true;
		new Thread(() -> {
			try {
				// Adding the chime runs on a background thread, and its outcome is posted back to
				// the UI thread.
				ChimeLibrary.add(getApplicationContext(), volume);
				runOnUiThread(() -> {
					// The flag is cleared before the finishing check so it is never left set, even
					// if the activity is closing.
					chimeImportInProgress = false;
					if (isFinishing() || isDestroyed()) return;
					new AlertDialog.Builder(this).setTitle("磬声已添加")
							.setMessage("在当前类别的「声音」中，选「" + ChimeLibrary.title(volume)
									+ "」。有些手机会把它放在「本地铃声」里。")
							.setNegativeButton("稍后", null)
							.setPositiveButton("打开当前通知类别", (ignored, item) -> openChannelSettings())
							.show();
				});
			} catch (IOException | RuntimeException error) {
				runOnUiThread(() -> {
					chimeImportInProgress = false;
					if (isFinishing() || isDestroyed()) return;
					notice("这次没能添加磬声。请检查存储空间后再试。");
				});
			}
		}).start();
	}
	/**
	 * Builds a multi-line summary: app permission, current channel, sound and vibration state for
	 * enabled modes, Do Not Disturb, and exact alarms on Android 12+.
	 */
	private void updateNotificationCheck() {
		if (notificationCheck == null) return;
		NotificationManager manager = getSystemService(NotificationManager.class);
		NotificationChannel channel = Reminders.channel(this);
		StringBuilder result = new StringBuilder("应用通知 · ");
		result.append(manager.areNotificationsEnabled() ? "已允许" : "未允许");
		result.append("\n当前类别 · ").append(channel.getName());
		if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) result.append("（已关闭）");
		if (prefs.getBoolean("sound", true)) {
			result.append("\n声音 · ");
			// Sound counts as muted when the channel has no sound or its importance is below
			// DEFAULT; otherwise Reminders.chimeBlocked may supply a reason, and null means no
			// block.
			boolean mute = channel.getSound() == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT;
			String block = Reminders.chimeBlocked(this);
			result.append(mute ? "当前类别静音" : block == null ? "当前类别已配置声音" : block);
		}
		if (prefs.getBoolean("vibration", true)) {
			result.append("\n振动 · ").append(channel.shouldVibrate() ? "当前类别已允许" : "当前类别未允许");
		}
		// Any filter other than ALL or UNKNOWN is reported as Do Not Disturb being on.
		int filter = manager.getCurrentInterruptionFilter();
		if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
				&& filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
			result.append("\n勿扰 · 已开启，提醒会跳过");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			result.append("\n精确计时 · ").append(Reminders.exact(this) ? "已允许" : "未允许");
		}
		notificationCheck.setText(result);
	}
	private void runWithPermission(String action) {
		// On Android 13+ without POST_NOTIFICATIONS, the action is parked and request code 13 ties
		// the answer back to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			pendingAction = action;
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 13);
			return;
		}
		// The lock test also requires notifications to be enabled. A failed schedule is reported
		// only while the guide is open, and this branch skips refreshStatus.
		if ("lockTest".equals(action)) {
			if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
				notificationSettings("请允许「意识」发送通知后再测试锁屏提醒。");
			} else if (!Reminders.scheduleLockTest(this) && lockTestStatus != null) {
				lockTestStatus.setText("请先允许精确计时，再测试锁屏提醒。");
				lockTestStatus.setVisibility(View.VISIBLE);
			}
			return;
		}
		if ("test".equals(action)) {
			Reminders.Delivery result = Reminders.deliverAndRecord(this);
			// With the guide open, the result is shown inline, with full details on success;
			// otherwise a toast or dialog is chosen from the Delivery value.
			if (notificationTestResult != null) {
				showNotificationTestResult(result == Reminders.Delivery.SUBMITTED
						? Reminders.testDetails(this) : result.message);
			} else {
				switch (result) {
					case SUBMITTED -> Toast.makeText(this, "测试通知已发出，可在通知栏查看", Toast.LENGTH_SHORT).show();
					case DO_NOT_DISTURB -> notice("系统勿扰已开启，测试提醒已跳过。关闭勿扰后，可以再点一次「测试提醒」。");
					default -> notificationSettings(result.message);
				}
			}
		} else {
			// Enabling stops at a settings prompt when notifications are blocked; otherwise the
			// channel is requested before scheduling.
			if (!getSystemService(NotificationManager.class).areNotificationsEnabled()) {
				notificationSettings("「意识」的通知权限已关闭");
				return;
			}
			Reminders.channel(this);
			Reminders.schedule(this);
		}
		refreshStatus();
	}
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		if (code == 13) {
			// The parked action is cleared before it is retried, so a retry that must ask again
			// can park it anew.
			String action = pendingAction;
			pendingAction = null;
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && action != null) {
				runWithPermission(action);
			} else if ("test".equals(action) && notificationTestResult != null) {
				showNotificationTestResult("测试需要通知权限。可以在下方打开应用通知设置。");
			} else {
				notificationSettings("允许「意识」发送通知后，才能收到提醒。");
			}
		}
	}
	private void notificationSettings(String message) {
		new AlertDialog.Builder(this).setMessage(message).setNegativeButton("关闭", null)
				.setPositiveButton("打开通知设置", (dialog, item) -> openAppNotificationSettings()).show();
	}
	private void openAppNotificationSettings() {
		startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
	}
	/**
	 * Opens the settings page of the current channel and falls back to the app's notification page
	 * when no activity handles that intent.
	 */
	private void openChannelSettings() {
		String channel = Reminders.channel(this).getId();
		try {
			startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
					.putExtra(Settings.EXTRA_CHANNEL_ID, channel));
		} catch (ActivityNotFoundException error) {
			openAppNotificationSettings();
		}
	}
	/**
	 * Opens the exact-alarm permission page for this package; if no activity handles it, an
	 * explanation is shown instead.
	 */
	private void openExactAlarmSettings() {
		try {
			startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
					Uri.parse("package:" + getPackageName())));
		} catch (ActivityNotFoundException error) {
			notice("本机按系统可用的时间安排提醒。");
		}
	}
	private void previewChime() {
		// A pending block is checked first, then a chime block; either reason stops the preview
		// and is shown to the user.
		String reason = Reminders.upcomingBlock(this);
		if (reason == null) reason = Reminders.chimeBlocked(this);
		if (reason != null) {
			notice(reason + "。");
			return;
		}
		// Any earlier preview is released first, so only one player is ever held.
		releasePreview();
		try {
			chimePreview = MediaPlayer.create(this, ChimeProvider.soundResource(Reminders.volume(this)),
					Reminders.CHIME_AUDIO, AudioManager.AUDIO_SESSION_ID_GENERATE);
			// MediaPlayer.create returns null when the player cannot be prepared.
			if (chimePreview == null) {
				notice("磬声暂时无法播放。");
				return;
			}
			// The player releases itself when playback ends, which also clears the field.
			chimePreview.setOnCompletionListener(ignored -> releasePreview());
			chimePreview.start();
			Toast.makeText(this, "正在试听磬声", Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException error) {
			releasePreview();
			notice("磬声暂时无法播放。");
		}
	}
	private void releasePreview() {
		if (chimePreview == null) return;
		chimePreview.release();
		chimePreview = null;
	}
	private void notice(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("知道了", null).show();
	}
	private void refreshStatus() {
		boolean active = prefs.getBoolean("enabled", false);
		title.setText("每 " + prefs.getInt("minutes", 5) + " 分钟");
		// Time left until the next reminder on the elapsedRealtime clock, turned into wall-clock
		// time for display; with 120000 ms left, the next time shows as now plus two minutes.
		long remaining = prefs.getLong("due", 0L) - SystemClock.elapsedRealtime();
		String text = active ? "提醒已开启" : "提醒已停止";
		if (active && remaining > 0) {
			text += " · 下次计划 " + DateFormat.getTimeInstance(DateFormat.SHORT)
					.format(new Date(System.currentTimeMillis() + remaining));
		}
		// When reminders are on but the due time has passed, the status says it is waiting for the
		// system to fire.
		if (active && remaining <= 0) text += " · 等待系统触发";
		String block = Reminders.upcomingBlock(this);
		if (block != null) text += "\n" + block;
		status.setText(text);
		start.setText(active ? "停止提醒" : "开启提醒");
		long time = prefs.getLong("last", 0L);
		// When no lastMessage is stored, the text falls back on the posted flag; a last time of 0
		// leaves the history line empty.
		String result = prefs.getString("lastMessage", prefs.getBoolean("posted", false)
				? "已发送系统通知" : "因勿扰或通知设置已跳过");
		history.setText(time == 0 ? "" : "最近一次 " + DateFormat.getTimeInstance(DateFormat.SHORT)
				.format(new Date(time)) + " · " + result);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences values, String key) {
		// Runs for every key change; the lock test line is refreshed only for its two keys.
		refreshStatus();
		if ("lockTestDue".equals(key) || "lockTestResult".equals(key)) updateLockTestStatus();
	}
	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
		boolean exact = Reminders.exact(this);
		// Reschedules when reminders are on and either the exact-alarm permission changed since it
		// was last stored, or the due time is more than 60 s past. With due 1,000,000 and now
		// 1,070,000, 1,060,000 < 1,070,000 triggers it.
		if (prefs.getBoolean("enabled", false)
				&& (prefs.getBoolean("exact", false) != exact
				|| prefs.getLong("due", 0L) + 60000L < SystemClock.elapsedRealtime())) {
			Reminders.resumeSchedule(this);
		}
		// Stores the current exact-alarm state so the next onResume can detect a change.
		prefs.edit().putBoolean("exact", exact).apply();
		// Rebuilds the screen to reflect any permission or settings changes made elsewhere, then
		// refreshes the open guide, if any.
		redraw();
		updateNotificationCheck();
		updateLockTestStatus();
	}
	@Override
	protected void onPause() {
		// Stops any preview and stops listening, so no preference callbacks update views while the
		// activity is paused.
		releasePreview();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
}
