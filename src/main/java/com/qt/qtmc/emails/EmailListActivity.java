/*
 * Shows the messages of one mail folder, named by the "folderName" extra, as a vertical list of
 * swipeable rows. When hasEmailToWork runs, the activity passes itself to startWork as the
 * callback: doWork asks emailApi.listbox for the folder, the selected tab and the search text, and
 * doWorkResult rebuilds one ViewPager per message map. Each pager holds an operations panel on
 * page 0 and the mail item on page 1, except in Trash, where the panel is dropped. The panel
 * buttons and item taps open the send, show, delete or task screens, using the message map kept as
 * each view's tag. A batch mode shows a check box on every row plus a bar for select-all, delete,
 * mark seen and cancel, and a delete screen started for REQUEST_CODE returns through
 * onActivityResult to reload the list.
 */
package com.qt.qtmc.emails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qt.qtmc.R;
import com.qt.qtmc.emails.EmailUserGetActivity.CallBack;
import com.qt.qtmc.emails.bean.EFolder;
import com.qt.qtmc.myattention.SubmitTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Serves both as the click listener for the toolbar, tabs and batch bar and as the callback that
 * loads the list.
 */
public class EmailListActivity extends EmailUserGetActivity implements OnClickListener, CallBack<Object, Object> {

	@ViewInject(id = R.id.title)
	TextView title;
	@ViewInject(id = R.id.note)
	TextView note;

	@ViewInject(id = R.id.operbar)
	View operbar;
	@ViewInject(id = R.id.search_input)
	TextView searchInput;
	@ViewInject(id = R.id.search)
	View searchBtn;
	@ViewInject(id = R.id.send)
	View send;
	@ViewInject(id = R.id.batoper)
	View batoper;
	@ViewInject(id = R.id.batdel)
	View batdels;
	@ViewInject(id = R.id.selall)
	View selall;
	@ViewInject(id = R.id.batseen)
	View batseen;
	@ViewInject(id = R.id.cannel)
	View cannel;

	/**
	 * Holds one ViewPager per message, each tagged with its map; select-all, the batch actions and
	 * showOrHiddenCheck walk its children and cast each one to ViewPager.
	 */
	@ViewInject(id = R.id.emaillist)
	protected LinearLayout emaillists;
	@ViewInject(id = R.id.tabheads)
	protected LinearLayout tabheads;

	@ViewInject(id = R.id.inbox)
	RadioButton inbox;
	@ViewInject(id = R.id.unseended)
	RadioButton unseened;
	@ViewInject(id = R.id.seened)
	RadioButton seened;

	/**
	 * Id of the selected tab button, starting at inbox; it goes to listbox as a filter and is used
	 * to deselect the old tab on a switch.
	 */
	protected int cuTab = R.id.inbox;
	/**
	 * Folder name taken from the launch intent; every list request, folder switch and launched
	 * screen uses it.
	 */
	protected String emailbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_emailbox_listemail);
		emailbox = getIntent().getStringExtra("folderName");
	}

	@Override
	protected void hasEmailToWork() {
		// Starts the first list load with this activity as the callback, so doWork and
		// doWorkResult below handle it.
		setDialogMessage("稍等", "正在获取邮件列表！");
		startWork(false, this);

		// Checked to match the default value of cuTab.
		inbox.setChecked(true);

		inbox.setOnClickListener(this);
		seened.setOnClickListener(this);
		unseened.setOnClickListener(this);
		batoper.setOnClickListener(this);
		send.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		batdels.setOnClickListener(this);
		selall.setOnClickListener(this);
		cannel.setOnClickListener(this);
		batseen.setOnClickListener(this);

		title.setText(EFolder.name(emailbox));
		EFolder.Name name = EFolder.get(emailbox);
		// Only INBOX shows the tab heads; every other folder hides the batch mark-seen button
		// instead.
		switch (name) {
		case INBOX:
			tabheads.setVisibility(View.VISIBLE);
			break;
		default:
			batseen.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public Object doWork(Object... params) throws Exception {
		// The search field is read on every call, so a search, a tab switch and a reload all send
		// the current text with the current tab.
		Object output = emailApi.listbox(emailbox, cuTab, searchInput.getText().toString());
		return output;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doWorkResult(Object result) {
		// A null result leaves the old list on screen; otherwise the old rows are removed first so
		// a reload does not append duplicates.
		if (result != null) {
			emaillists.removeAllViews();
			List<Map<String, Object>> data = (List<Map<String, Object>>) result;
			// The count comes from the list size, so three maps give "您有3封邮件！".
			note.setText("您有" + data.size() + "封邮件！");
			for (int i = 0; i < data.size(); i++) {
				Map<String, Object> map = data.get(i);
				ViewPager pager = new ViewPager(this);
				// The map tag on the pager is what the batch handlers read emailId from.
				pager.setTag(map);
				pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dip2px(self(), 70)));
				pager.setAdapter(new EmailItemPageAdapter(map));
				// page 0 is the operation side panel, page 1 the mail item itself
				pager.setCurrentItem(1);
				emaillists.addView(pager);
			}
		}
	}

	/**
	 * Multiplies by screen density and adds 0.5 before truncating, which rounds positive values to
	 * the nearest pixel: 70dp at density 2.625 gives 183.75 + 0.5 = 184.25, so 184.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Shows the toString of the map value; a key missing from the map yields null and the toString
	 * call throws NullPointerException.
	 */
	protected void bindView(View view, Map<String, Object> data, int resid, String key) {
		TextView textView = (TextView) view.findViewById(resid);
		textView.setText(data.get(key).toString());
	}

	/**
	 * Request code for every EmailDelActivity start; onActivityResult reloads only for this code.
	 */
	public static final int REQUEST_CODE = 1;
	public static final int WHAT_CHK = 2;
	public static final int WHAT_DEL = 1;

	/**
	 * Builds both pages of one row in its constructor and serves them by position; the list is
	 * fixed after construction, which destroyItem and instantiateItem rely on.
	 */
	public class EmailItemPageAdapter extends PagerAdapter {
		private List<View> mListViews = new ArrayList<View>();

		public EmailItemPageAdapter(Map<String, Object> map) {
			RelativeLayout layout = (RelativeLayout) loadView(R.layout.aty_emailbox_listemail_item2);

			bindView(layout, map, R.id.emailid, "emailId");
			bindView(layout, map, R.id.title, "mailName");
			bindView(layout, map, R.id.user, "emailPersonal");
			bindView(layout, map, R.id.senddate, "emailData");
			ImageView mask = (ImageView) layout.findViewById(R.id.mask);
			// emailFlags holds a drawable resource id, shown as the read-state icon.
			mask.setImageResource((Integer) map.get("emailFlags"));
			layout.setOnClickListener(itemClick);
			layout.setTag(map);

			mListViews.add(layout);
			LinearLayout leftside = (LinearLayout) loadView(R.layout.aty_emailbox_listemail_leftside);
			leftside.setTag(map);
			// Inserted at index 0 after the item was added, so the panel becomes page 0 and the
			// item page 1.
			mListViews.add(0, leftside);

			// The ids ending in 1, and delete, get the operation listener here. The folder switch
			// below hides views by the ids without that suffix.
			int[] ids = new int[] { R.id.edit1, R.id.sendit1, R.id.resendit1, R.id.changed1, R.id.transpond1,
					R.id.reply1, R.id.delete };
			for (int i = 0; i < ids.length; i++) {
				View oper = leftside.findViewById(ids[i]);
				oper.setTag(map);
				oper.setOnClickListener(onOperateClickListener);
			}

			EFolder.Name name = EFolder.get(emailbox);
			// Hides the buttons that do not apply to the folder; Sent and Draft rows overwrite the
			// user field with emailTo in place of emailPersonal.
			switch (name) {
			case INBOX:
				leftside.findViewById(R.id.edit).setVisibility(View.GONE);
				leftside.findViewById(R.id.sendit).setVisibility(View.GONE);
				leftside.findViewById(R.id.resendit).setVisibility(View.GONE);
				break;
			case Sent:
				leftside.findViewById(R.id.edit).setVisibility(View.GONE);
				leftside.findViewById(R.id.sendit).setVisibility(View.GONE);
				leftside.findViewById(R.id.changed).setVisibility(View.GONE);
				leftside.findViewById(R.id.reply).setVisibility(View.GONE);
				leftside.findViewById(R.id.transpond).setVisibility(View.GONE);
				bindView(layout, map, R.id.user, "emailTo");
				break;
			case Draft:
				leftside.findViewById(R.id.changed).setVisibility(View.GONE);
				leftside.findViewById(R.id.reply).setVisibility(View.GONE);
				leftside.findViewById(R.id.transpond).setVisibility(View.GONE);
				leftside.findViewById(R.id.resendit).setVisibility(View.GONE);
				bindView(layout, map, R.id.user, "emailTo");
				break;
			case Trash:
				// With the panel removed the adapter has only the item page, at position 0.
				mListViews.remove(leftside);
				break;
			default:
				break;
			}

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes by position from the fixed list, so position must index the same view
			// instantiateItem added.
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the added view itself, so the identity check in isViewFromObject matches it.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Strips markup in three ordered passes: whole script blocks, then whole style blocks, then
	 * any remaining tag. The tag pass alone would leave script and style bodies as text. For
	 * "<p>Hi<script>x()</script></p>" the first pass leaves "<p>Hi</p>" and the last leaves "Hi".
	 * Entities such as &amp; are kept as they are.
	 */
	public static String delHTMLTag(String htmlStr) {
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式

		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式

		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式

		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll(""); // 过滤script标签

		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll(""); // 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll(""); // 过滤html标签

		return htmlStr.trim(); // 返回文本字符串
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the request is REQUEST_CODE and the result code equals
		// android.R.string.ok; any other result goes to the base class.
		if (requestCode == REQUEST_CODE && resultCode == android.R.string.ok) {
			setDialogMessage("稍等", "正在获取邮件列表！");
			startWork(false, this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public OnClickListener onOperateClickListener = new OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(final View view) {
			// Every operation view carries its row's map as tag, so the mail id is read from the
			// clicked view itself.
			final Integer emailid = (Integer) ((Map<String, Object>) view.getTag()).get("emailId");
			int operid = view.getId();
			switch (operid) {
			case R.id.delete:
				Intent intent = new Intent(self(), EmailDelActivity.class);
				// A single id is sent in an array with the same extras as the batch delete, so
				// both go through one screen and one reload path.
				intent.putExtra("delete", new int[] { emailid });
				intent.putExtra("emailbox", emailbox);
				intent.putExtra("action", "DELETE");
				self().startActivityForResult(intent, REQUEST_CODE);

				break;

			case R.id.sendit:
			case R.id.sendit1:
			case R.id.edit:
			case R.id.edit1:
			case R.id.resendit:
			case R.id.resendit1:
				// Fetches the mail content with a second callback; result[1] becomes the body, and
				// a null result gives an empty body.
				CallBack<String, String[]> getContent = new CallBack<String, String[]>() {
					@Override
					public String[] doWork(String... params) throws Exception {
						return emailApi.getContentString(emailbox, emailid);
					}

					@SuppressWarnings("unchecked")
					@Override
					public void doWorkResult(String[] result) {
						String content = "";
						if (result != null) {
							content = result[1];
						}
						Map<String, Object> map = (Map<String, Object>) view.getTag();
						String title = (String) map.get("mailName");
						String to = (String) map.get("emailTo");
						Intent intent = new Intent(self(), EmailSendActivity.class);
						intent.putExtra("EMAIL.CONTENT", content);
						intent.putExtra("EMAIL.SUBJECT", title);
						intent.putExtra("EMAIL.TO", to);

						self().startActivity(intent);
					}
				};
				self().setDialogMessage("提示", "获取邮件内容！");
				self().startWork(false, getContent);
				break;
			case R.id.changed:
			case R.id.changed1:
				// Same fetch, but the body is stripped to plain text by delHTMLTag and handed to
				// SubmitTask under GET_CONTENT.
				getContent = new CallBack<String, String[]>() {
					@Override
					public String[] doWork(String... params) throws Exception {
						return emailApi.getContentString(emailbox, emailid);
					}

					@Override
					public void doWorkResult(String[] result) {
						String content = "";
						if (result != null) {
							content = delHTMLTag(result[1]);
						}
						Intent intent = new Intent(self(), SubmitTask.class);
						intent.putExtra(SubmitTask.GET_CONTENT, content);
						self().startActivity(intent);
					}
				};
				self().setDialogMessage("提示", "获取邮件内容！");
				self().startWork(false, getContent);
				break;

			case R.id.transpond:
			case R.id.transpond1:
			case R.id.reply:
			case R.id.reply1:
				// No content is fetched here; the operation id, mail id and folder name are passed
				// on together with a prefixed subject.
				Map<String, Object> map = (Map<String, Object>) view.getTag();
				String title = (String) map.get("mailName");
				String from = (String) map.get("emailFrom");
				intent = new Intent(self(), EmailSendActivity.class);

				intent.putExtra("EMAIL.ACTION", operid);
				intent.putExtra("EMAIL.ID", emailid);
				intent.putExtra("EMAIL.BOXNAME", emailbox);

				if (operid == R.id.transpond || operid == R.id.transpond1) {
					intent.putExtra("EMAIL.SUBJECT", "转发：" + title);
				} else {
					// Only a reply fills the recipient, with the original sender from emailFrom; a
					// forward leaves it empty.
					intent.putExtra("EMAIL.SUBJECT", "回复：" + title);
					intent.putExtra("EMAIL.TO", from);
				}
				self().startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * In batch mode, when the row's check box is visible, a tap only toggles it; otherwise it
	 * leaves batch mode, switches the icon to ic_act_email and opens the mail.
	 */
	public OnClickListener itemClick = new OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View view) {
			CheckBox delete = (CheckBox) view.findViewById(R.id.delcheck);
			if (delete.getVisibility() == View.VISIBLE) {
				delete.setChecked(!delete.isChecked());
			} else {
				showOrHiddenCheck(false);
				ImageView mask = (ImageView) view.findViewById(R.id.mask);
				mask.setImageResource(R.drawable.ic_act_email);
				Map<String, Object> map = (Map<String, Object>) view.getTag();
				Integer emailid = (Integer) map.get("emailId");
				String title = (String) map.get("mailName");
				String date = (String) map.get("emailData");
				String from = (String) map.get("emailFrom");
				String personel = (String) map.get("emailPersonal");
				String to = (String) map.get("emailTo");
				Intent intent;
				// Drafts reopen in the send screen with emailSubject as the body; the toString
				// calls throw if emailSubject or emailTo is missing from the map.
				if (EFolder.get(emailbox) == EFolder.Name.Draft) {
					intent = new Intent(self(), EmailSendActivity.class);
					intent.putExtra("EMAIL.SUBJECT", title);
					intent.putExtra("EMAIL.CONTENT", map.get("emailSubject").toString());
					intent.putExtra("EMAIL.TO", map.get("emailTo").toString());
				} else {
					intent = new Intent(self(), EmailShowActivity.class);
					intent.putExtra("folderName", emailbox);
					intent.putExtra("emailId", emailid);
					intent.putExtra("mailName", title);
					intent.putExtra("emailData", date);
					intent.putExtra("emailFrom", from);
					intent.putExtra("emailPersonal", personel);
					intent.putExtra("emailTo", to);
				}
				self().startActivity(intent);
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.send:
			showOrHiddenCheck(false);
			startActivity(new Intent(this, EmailSendActivity.class));
			break;
		case R.id.search:

			setDialogMessage("搜索邮件", "正在搜索邮件");
			startWork(false, this);
			break;
		case R.id.inbox:
		case R.id.unseended:
		case R.id.seened:
			// Tapping the tab that is already selected does nothing; any other tab moves the
			// selection and reloads with the new cuTab.
			if (cuTab != id) {
				findViewById(cuTab).setSelected(false);
				v.setSelected(true);
				cuTab = id;
				startWork(false, this);
			}
			break;
		case R.id.batoper:
			showOrHiddenCheck(true);
			break;
		case R.id.selall:
			// Checks every row's box whether or not batch mode is showing the boxes.
			for (int i = 0; i < emaillists.getChildCount(); i++) {
				ViewPager view = (ViewPager) emaillists.getChildAt(i);
				CheckBox box = (CheckBox) view.findViewById(R.id.delcheck);
				box.setChecked(true);
			}
			break;
		case R.id.batdel:
		case R.id.batseen:
			String action;
			if (id == R.id.batdel) {
				action = "DELETE";
			} else {
				action = "SEEN";
			}

			// Collects the emailId of every checked row in display order, then unboxes them into
			// an int array for the intent extra; with nothing checked an empty array is still
			// sent.
			List<Integer> integers = new ArrayList<Integer>();
			for (int i = 0; i < emaillists.getChildCount(); i++) {
				ViewPager view = (ViewPager) emaillists.getChildAt(i);
				CheckBox box = (CheckBox) view.findViewById(R.id.delcheck);
				if (box.isChecked()) {
					@SuppressWarnings("unchecked")
					int idView = (Integer) ((Map<String, Object>) view.getTag()).get("emailId");
					integers.add(idView);
				}
			}
			int[] ids = new int[integers.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = (int) integers.get(i);
			}
			Intent intent = new Intent(self(), EmailDelActivity.class);
			intent.putExtra("delete", ids);
			intent.putExtra("emailbox", emailbox);
			intent.putExtra("action", action);
			self().startActivityForResult(intent, REQUEST_CODE);
			// Leaves batch mode right after starting the delete screen, which also clears every
			// check box.
			showOrHiddenCheck(false);
			break;
		case R.id.cannel:
			showOrHiddenCheck(false);
			break;
		default:
			break;
		}
	}

	/**
	 * A visible operbar marks batch mode as on, so a request matching the current state returns at
	 * once. Otherwise the bar flips, each row goes back to its item page, and its check box
	 * animates in or out, changes visibility and is unchecked. Hidden boxes become INVISIBLE
	 * rather than GONE.
	 */
	public void showOrHiddenCheck(boolean ishow) {
		if ((operbar.getVisibility() == View.VISIBLE && ishow) || (operbar.getVisibility() == View.GONE && !ishow)) {
			return;
		}
		showOrHiddenOpertionBar(!ishow);
		for (int i = 0; i < emaillists.getChildCount(); i++) {

			ViewPager view = (ViewPager) emaillists.getChildAt(i);
			view.setCurrentItem(1);
			Animation animation = AnimationUtils.loadAnimation(self(), ishow ? R.anim.slide_in_right
					: android.R.anim.slide_out_right);
			view.findViewById(R.id.delcheck).startAnimation(animation);

			CheckBox box = (CheckBox) view.findViewById(R.id.delcheck);
			box.setVisibility(ishow ? View.VISIBLE : View.INVISIBLE);
			box.setChecked(false);
		}
	}

	/**
	 * A true argument slides the bar out and sets it GONE; false slides it in and makes it
	 * visible, which is why showOrHiddenCheck passes the negated flag.
	 */
	public void showOrHiddenOpertionBar(boolean isShow) {
		if (isShow) {
			Animation animation = AnimationUtils.loadAnimation(self(), R.anim.slide_out_down);
			operbar.startAnimation(animation);
			operbar.setVisibility(View.GONE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(self(), R.anim.slide_in_down);
			operbar.startAnimation(animation);
			operbar.setVisibility(View.VISIBLE);
		}

	}

}
