/*
 * Builds the contact screen. It turns the phone number and email inside an HTML contact string
 * into tappable grey spans and adds image buttons for configured social links across two rows. It
 * shows or hides a "powered by" line from a preference, and opens a privacy policy URL picked from
 * a JSON map in shared preferences. onActivityCreated does all setup in order; the two button rows
 * must be found before addSocialButton runs. The static context set in create is used only for the
 * package lookup in getFacebookIntent, with the current activity as fallback.
 */
package com.evvotec.android.screens.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvotec.android.R;
import com.evvotec.android.application.WhiteLabelApplication;
import com.evvotec.android.utils.CommonUtils;
import com.evvotec.android.utils.Intents;
import com.evvotec.android.utils.StringUtil;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class ContactFragment extends BaseFragment
{

    /**
     * First row of social buttons; it holds up to four, and later buttons go to the second row.
     */
    private ViewGroup mSocialButtons;
    private ViewGroup mSocialButtons2;
    /**
     * Static, so the context from the most recent create call is shared by every instance.
     */
    private static Context mContext;
    public SharedPreferences prefs = WhiteLabelApplication.getSharedPreferences();

    public static ContactFragment create(Context context)
    {
        mContext = context;
        return new ContactFragment();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.frag_contact;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mSocialButtons = (ViewGroup) findViewGroup(R.id.contact_social);
        mSocialButtons2 = (ViewGroup) findViewGroup(R.id.contact_social_2);

        TextView contactInfo = findTextView(R.id.contact_info_text);
        String phone = getString(R.string.contact_phone);
        String email = getString(R.string.contact_email);
        String contact_info = getString(R.string.contact_info);
        SpannableString str = new SpannableString(CommonUtils.fromHtml(contact_info));
        // Positions are searched in the plain text left after HTML conversion; -1 means the number
        // or address does not appear verbatim.
        final int phoneStart = str.toString().indexOf(phone);
        final int emailStart = str.toString().indexOf(email);
        // Spans are built only if at least one of the two strings is found; otherwise the fallback
        // below sets the text.
        if (phoneStart >= 0 || emailStart >= 0)
        {
            ClickableSpan phoneClickable = new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    Intents.callToPhone(getActivity(), phone);
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    // Overrides the default link look with the grey text color and no underline.
                    int color = CommonUtils.getResourcesColor(getResources(), R.color.text_grey);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            };
            ClickableSpan emailClickable = new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    Intents.sendEmail(getActivity(), getString(R.string.share_email_contant_title), email);
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    super.updateDrawState(ds);
                    int color = CommonUtils.getResourcesColor(getResources(), R.color.text_grey);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            };

            if (phoneStart >= 0)
            {
                str.setSpan(phoneClickable, phoneStart, phoneStart + phone.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (emailStart >= 0)
            {
                str.setSpan(emailClickable, emailStart, emailStart + email.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contactInfo.setText(str);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            contactInfo.setMovementMethod(LinkMovementMethod.getInstance());

            // Only when both strings were found is the email shrunk to fit one line of the
            // measured width; this waits for layout because the width is zero before then.
            if (phoneStart >= 0 && emailStart >= 0)
            {
                final SpannableString finalStr = str;
                contactInfo.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                // Removed first so the setText below, which triggers another
                                // layout, does not run this again.
                                contactInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                float currRL = contactInfo.getTextSize();
                                float minRL = StringUtil.calculateTextSizeForSingleLineFullScreen(contactInfo, email,
                                        contactInfo.getMeasuredWidth());
                                // Scales the email relative to the current size. For example, a
                                // 16px text size and a fitting size of 12px give a span of 0.75.
                                finalStr.setSpan(new RelativeSizeSpan(minRL / currRL), emailStart,
                                        emailStart + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                contactInfo.setText(finalStr);
                            }
                        });
            }
        }

        // If exactly one string was found, the span text set above is replaced here by the plain
        // HTML text with automatic links.
        if (phoneStart < 0 || emailStart < 0)
        {
            contactInfo.setText(CommonUtils.fromHtml(getString(R.string.contact_info)));
            Linkify.addLinks(contactInfo, Linkify.ALL);
        }

        findView(R.id.give_us_feedback_btn).setVisibility(View.GONE);

        // Call order sets placement: the first four links with a non-empty URL fill the first row
        // and the rest fill the second.
        addSocialButton(R.string.social_instagram, R.drawable.social_instagram);
        addSocialButton(R.string.social_twitter, R.drawable.social_twitter);
        addSocialButton(R.string.social_facebook, R.drawable.social_facebook);
        addSocialButton(R.string.social_pinterest, R.drawable.social_pinterest);
        addSocialButton(R.string.social_youtube, R.drawable.social_youtube);
        addSocialButton(R.string.social_linkedin, R.drawable.social_linkedin);

        boolean showSetting = getResources().getBoolean(R.bool.show_powered_by_paradox);

        // The preference is a string; the default inverts the boolean resource, so a resource of
        // true defaults to "false" and shows the line. Any stored value other than "true" shows
        // it.
        String setting = prefs.getString("HidePoweredByParadox", showSetting ? "false" : "true");
        Boolean value = (setting.equals("true")) ? true : false;
        findView(R.id.poweredByParadoxConceptsText).setVisibility((value) ? View.GONE : View.VISIBLE);

        ((Button) findView(R.id.privacyPolicy)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openPrivacyPolicyUrl();
            }
        });
    }


    private void addSocialButton(int resource, final int resourceImage)
    {
        final String url = getResources().getString(resource);
        // An empty string resource means that network is not configured and no button is added.
        if (url == null || url.length() == 0)
        {
            return;
        }
        ImageButton button = new ImageButton(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Buttons two to four in the first row get a 24dp left margin; the first button of each
        // row gets none.
        if (mSocialButtons.getChildCount() > 0 && mSocialButtons.getChildCount() < 4 && mSocialButtons2.getChildCount() == 0)
        {
            int dp = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                            getResources().getDisplayMetrics());
            params.setMargins(dp, 0, 0, 0);
        }
        // Only true once the first row is full, so from the second button of the second row on.
        // For example, the fifth button gets no margin and the sixth gets 24dp.
        if (mSocialButtons2.getChildCount() > 0)
        {
            int dp = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                            getResources().getDisplayMetrics());
            params.setMargins(dp, 0, 0, 0);
        }

        button.setLayoutParams(params);
        button.setImageResource(resourceImage);
        button.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent intent = null;
                // Only the Facebook button tries an app intent; every other button, and Facebook
                // when no intent is returned, opens the URL in a browser.
                if (resourceImage == R.drawable.social_facebook)
                {
                    intent = getFacebookIntent(url);
                }
                if (intent != null)
                {

                    try
                    {
                        getActivity().startActivity(intent);
                    } catch (Exception e)
                    {
                        Toast.makeText(getActivity(), "Activity not found", Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else
                {
                    Intents.openBrowser(getContext(), url);
                }
            }
        });

        if (mSocialButtons.getChildCount() < 4)
        {
            mSocialButtons.addView(button);
        } else
        {
            mSocialButtons2.addView(button);
        }
    }

    /**
     * Returns an intent for the Facebook app when its package is installed and enabled, otherwise
     * null. The URL is appended after href= without encoding.
     */
    public Intent getFacebookIntent(String url)
    {
        PackageManager packsMan = (mContext != null ? mContext : getActivity()).getPackageManager();
        try
        {
            if (packsMan.getApplicationInfo("com.facebook.katana", 0).enabled)
            {

                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + url);
                return new Intent(Intent.ACTION_VIEW, uri);
            } else
            {
                return null;
            }

        } catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    private void openPrivacyPolicyUrl()
    {
        // Lookup order: the entry for the device language, then the first key in the JSON with
        // "=<key>" rewritten to "=<language>", then a default built from the app id. For example,
        // language "de" with only an "en" entry ending "language=en" becomes "language=de".
        String locale = Locale.getDefault().getLanguage();
        String appPreferencesUrls = prefs.getString("privacyPolicyUrls", "");
        JSONObject objUrls = null;
        try
        {
            // A missing preference gives an empty string, which fails to parse; objUrls stays null
            // and the default URL is used.
            objUrls = new JSONObject(appPreferencesUrls);
        } catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        String privacyUrl = "";

        if (objUrls != null)
        {
            if (objUrls.has(locale))
            {
                try
                {
                    privacyUrl = objUrls.getString(locale);
                } catch (Exception ex)
                {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            if (privacyUrl.isEmpty())
            {
                Iterator<String> keys = objUrls.keys();
                String key = null;
                try
                {
                    if (keys.hasNext())
                    {
                        key = keys.next();
                        privacyUrl = objUrls.getString(key);
                        try
                        {
                            privacyUrl = privacyUrl.replace("=" + key, "=" + locale);
                        } catch (Exception ex)
                        {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                } catch (Exception ex)
                {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        if (privacyUrl.isEmpty())
        {
            privacyUrl = "https://policy-host.example/app/" + WhiteLabelApplication.getInstance().getAppId()
                    + "/protecto/privacypolicy?language=" + locale;
        }

        // Spaces are stripped from whichever URL was chosen before opening it.
        privacyUrl = privacyUrl.replace(" ", "");

        if (!privacyUrl.isEmpty())
        {
            Intents.openBrowser(getContext(), privacyUrl);
        }
    }

}
