/*
 * Shows the privacy-policy consent page, whose text ends in a tappable link that opens
 * UserPrivacyPolicyActivity. Tapping agree saves a flag in AdShowStore, shows an initialization
 * dialog, and 200 ms later calls initApp on the AppContext application. It then switches the host
 * MainActivity to the "main" page and dismisses that dialog. Tapping close finishes the activity.
 * The dialog field is the only state shared between the click handler and the page switch.
 */
package app.base.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.UserPrivacyPolicyActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppContext;

import app.util.AdShowStore;

/**
 * 隐私策略确认页
 */
public class PolicyFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Creates the fragment and passes the context to the inherited initAppContext before returning
   * it.
   */
  public static PolicyFragment newInstance(Context context) {
    PolicyFragment fragment = new PolicyFragment();
    fragment.initAppContext(context);
    return fragment;
  }

  @Override
  public int getLayoutId() {
    return R.layout.layout_policy_fragment;
  }

  /**
   * Left empty, so back handling routed to this fragment has no effect.
   */
  @Override
  public void onBackPressed() {
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // 末尾 14 个字符为隐私政策链接
    String policyText = getString(R.string.privacy_policy_line);
    // The string must have at least 14 characters or setSpan throws; for a 60-character string the
    // span covers indices 46 to 60.
    final int start = policyText.length() - 14;
    SpannableStringBuilder policySpan = new SpannableStringBuilder(policyText);
    policySpan.setSpan(new PolicyLinkSpan(), start, policyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView policyTv = view.findViewById(R.id.policy_tv);
    // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the link
    // would not respond.
    policyTv.setMovementMethod(LinkMovementMethod.getInstance());
    policyTv.setText(policySpan);

    view.findViewById(R.id.policy_agree_tv).setOnClickListener(this);
    view.findViewById(R.id.policy_close_tv).setOnClickListener(this);
  }

  /**
   * A non-static inner class, so it can call the fragment's getActivity, startActivity and
   * getResources.
   */
  private class PolicyLinkSpan extends ClickableSpan {

    @Override
    public void onClick(@NonNull View widget) {
      Intent intent = new Intent(getActivity(), UserPrivacyPolicyActivity.class);
      startActivity(intent);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
      // Replaces the default link color with the golden color and keeps the underline so the link
      // looks distinct.
      ds.setColor(getResources().getColor(R.color.color_vip_golden));
      ds.setUnderlineText(true);
    }
  }

  /**
   * Kept as a field so goToMain can dismiss it after the delayed initialization finishes.
   */
  private AlertDialog dialog;

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Any view other than the close button and the agree button is ignored.
    if (id != R.id.policy_close_tv) {
      if (id == R.id.policy_agree_tv) {
        Activity activity = getActivity();
        if (activity == null) {
          return;
        }

        // The agreement is written before initialization starts, so it is stored even if the
        // delayed step throws.
        AdShowStore.putBoolean(getContext(), "key_policy_agreed", true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.init_text));
        dialog = builder.create();
        dialog.show();
        // The Application is captured now, so the delayed runnable does not depend on the fragment
        // still being attached.
        final Application application = activity.getApplication();
        // The no-arg Handler uses this thread's looper, and the 200 ms delay lets the dialog
        // appear before initApp runs on that same thread.
        new Handler().postDelayed(() -> {
          if (application instanceof AppContext) {
            ((AppContext)application).initApp();
            goToMain("main");
          } else {
            // The exception is thrown inside the posted runnable, so it surfaces on the looper
            // thread rather than in onClick.
            throw new IllegalStateException("baseApp is not AppContext. Dot known why!");
          }
        }, 200L);

      }
    } else {
      getActivity().finish();
    }

  }

  /**
   * The host activity must be a MainActivity or the cast throws; the dialog is dismissed only
   * after the page switch is requested.
   */
  private void goToMain(String tag) {
    if (getActivity() != null) {
      ((MainActivity) getActivity()).showPage(tag);
    }

    if (dialog != null) {
      dialog.dismiss();
    }
  }


}
