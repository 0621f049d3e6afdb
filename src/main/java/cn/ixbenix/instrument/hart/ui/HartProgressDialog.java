/*
 * Progress dialog with a custom layout of four dots and a message, where one animator loaded from
 * a resource blinks each dot in turn. onCreate inflates the views and adds a listener. Each time
 * the animation ends, the listener retargets the same animator to the next dot in the cycle
 * (first, second, third, fourth, then first again) and restarts it. show starts the animator and
 * dismiss cancels it, which stops the cycle.
 */
package cn.ixbenix.instrument.hart.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ixbenix.instrument.hart.AnimRes;
import cn.ixbenix.instrument.hart.IdRes;
import cn.ixbenix.instrument.hart.LayoutRes;

public class HartProgressDialog extends ProgressDialog {
	CharSequence message;
	Context context;
	TextView messageView;
	/**
	 * One animator is shared by all four dots; currentDot records which dot it is targeting.
	 */
	Animator dotAnimator;
	View firstDot;
	View secondDot;
	View thirdDot;
	View fourthDot;
	View currentDot;

	public HartProgressDialog(final Context context) {
		super(context);
		this.message = null;
		this.context = context;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// dotAnimator is assigned in onCreate, which the platform Dialog runs inside the first
		// show call.
		this.dotAnimator.cancel();
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(LayoutRes.dotProgressDialog);
		this.firstDot = this.findViewById(IdRes.firstDot);
		this.secondDot = this.findViewById(IdRes.secondDot);
		this.thirdDot = this.findViewById(IdRes.thirdDot);
		this.fourthDot = this.findViewById(IdRes.fourthDot);
		this.messageView = this.findViewById(IdRes.messageText);
		// Shows any text that setMessage stored before the dialog was created.
		this.messageView.setText(this.message);
		this.dotAnimator = AnimatorInflater.loadAnimator(this.context, AnimRes.dotBlink);
		this.dotAnimator.setTarget(this.firstDot);
		this.currentDot = this.firstDot;
		// Move the animation from one dot to the next in a loop
		this.dotAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animator) {
				// dismiss() cancels the animator, which ends it here; a dismissed dialog stops.
				if (!HartProgressDialog.this.isShowing()) {
					return;
				}
				// Example: when the third dot finishes, currentDot is thirdDot, so the fourth dot
				// is targeted next. After the fourth, the cycle returns to the first.
				if (HartProgressDialog.this.currentDot.equals(HartProgressDialog.this.firstDot)) {
					animator.setTarget(HartProgressDialog.this.secondDot);
					HartProgressDialog.this.currentDot = HartProgressDialog.this.secondDot;
					animator.start();
				}
				else if (HartProgressDialog.this.currentDot.equals(HartProgressDialog.this.secondDot)) {
					animator.setTarget(HartProgressDialog.this.thirdDot);
					HartProgressDialog.this.currentDot = HartProgressDialog.this.thirdDot;
					animator.start();
				}
				else if (HartProgressDialog.this.currentDot.equals(HartProgressDialog.this.thirdDot)) {
					animator.setTarget(HartProgressDialog.this.fourthDot);
					HartProgressDialog.this.currentDot = HartProgressDialog.this.fourthDot;
					animator.start();
				}
				else if (HartProgressDialog.this.currentDot.equals(HartProgressDialog.this.fourthDot)) {
					animator.setTarget(HartProgressDialog.this.firstDot);
					HartProgressDialog.this.currentDot = HartProgressDialog.this.firstDot;
					animator.start();
				}
				super.onAnimationEnd(animator);
			}
		});
	}

	@Override
	public void setMessage(final CharSequence message) {
		// The text is kept in message, which onCreate shows once messageView is set.
		this.message = message;
		if (this.messageView != null) {
			this.messageView.setText(message);
		}
	}

	@Override
	public void show() {
		super.show();
		// Starts on whichever dot currentDot names. After a dismiss, the cancelled end returns
		// early without advancing, so the cycle resumes on the dot where it stopped.
		this.dotAnimator.start();
	}
}
