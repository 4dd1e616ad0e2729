/*
 * Checks that the join and feedback forms refuse a submission with one required field blank and
 * accept it once that field is filled, and that the close control finishes the feedback screen.
 * fillAndSend types into every field and commits, then fills the blank field and commits again,
 * reading the toast after each step.
 */
package com.ralberex.chuanglian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralberex.chuanglian.AppCase;
import com.ralberex.chuanglian.R;
import com.ralberex.chuanglian.ui.activity.user.CommentActivity;
import com.ralberex.chuanglian.ui.activity.user.JoinMemberActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FormTest extends AppCase {

	/** Leaves the emptyField blank and checks its tip, then fills it and checks the form is accepted. */
	private void fillAndSend(Activity form, int[] fields, int emptyField, String tip, String accepted) throws Exception {
		for (int field : fields) {
			// The blank field gets two spaces, so whitespace alone must count as empty; every
			// other field gets distinct text built from its view id.
			type(form, field, field == emptyField ? "  " : "值" + field);
		}
		click(form, R.id.btn_commit);
		// The refusal arrives as a toast while the form stays open.
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		type(form, emptyField, "填写");
		click(form, R.id.btn_commit);
		// The accepting toast is read only after the form finishes, because sending completes
		// later.
		waitFor(form::isFinishing);
		assertEquals(accepted, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void joinApplicationNeedsNamePhoneAndAddress() throws Exception {
		login(PHONE, PASSWORD);
		JoinMemberActivity join = Robolectric.buildActivity(JoinMemberActivity.class).setup().get();
		fillAndSend(join, new int[] {R.id.edt_name, R.id.edt_phone, R.id.edt_address, R.id.edt_note},
				R.id.edt_address, "请输入您的地址", "申请已提交");
	}

	@Test
	public void feedbackNeedsItsText() throws Exception {
		login(PHONE, PASSWORD);
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class).setup().get();
		fillAndSend(comment, new int[] {R.id.edt_name, R.id.edt_phone, R.id.edt_note},
				R.id.edt_note, "请输入内容", "感谢您的反馈");
	}

	@Test
	public void aTapOnTheCloseWordClosesTheScreen() {
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class).setup().get();
		// The close icon and the word beside it share a parent, and touching that parent must
		// close the screen.
		ViewGroup close = (ViewGroup) comment.findViewById(R.id.iv_close).getParent();
		TextView word = (TextView) close.getChildAt(1);
		assertEquals("关闭", word.getText().toString());
		touch(close, MotionEvent.ACTION_DOWN);
		touch(close, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(comment.isFinishing());
	}
}
