package com.cyvofen.android.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.ui.RBPBaseSupportFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RBPLoginFragment extends RBPBaseSupportFragment {

    private static final String TAG = "RBPLoginFragment";

    private boolean loginMode = true;
    private View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_login, container, false);

        View googlePlusButton = view.findViewById(R.id.googlePlusButton);
        googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getBaseSupportActivity() instanceof RBPOnboardingActivity) {
                    RBPOnboardingActivity loginActivity = (RBPOnboardingActivity)getBaseSupportActivity();
                    loginActivity.googlePlusClicked(v);
                }
            }
        });

        // Social sign-in is hidden when no Facebook id is set, whether it is null or empty.
        String strFacebookId = RBPApplication.getInstance().getFacebookId();
        if (strFacebookId == null || strFacebookId.length() == 0) {
            View socialLoginText = view.findViewById(R.id.socialLoginText);
            View socialLoginContainer = view.findViewById(R.id.socialLoginContainer);
            socialLoginText.setVisibility(View.GONE);
            socialLoginContainer.setVisibility(View.GONE);
        }

        setRegistrationItemsInputMasks();

        // Show or hide the custom fields
        setRegistrationItemsVisibility();

        // Setup UX if ToS are used (disable/enable button)
        TextView tosText = (TextView)view.findViewById(R.id.tosText);
        tosText.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox tosCheck = (CheckBox)view.findViewById(R.id.tosCheck);
        final Button registerButton = (Button)view.findViewById(R.id.registerButton);

        // Once the box is checked, register is enabled in either mode. setupButtons applies the
        // full rule again when the mode changes.
        tosCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                registerButton.setEnabled(isChecked);
            }
        });

        // Set button's initial state
        setupButtons();

        return view;
    }

    public boolean isLoginMode() {
        return loginMode;
    }

    // Methods

    public void toggleMode() {
        loginMode = !loginMode;

        setupButtons();

        setRegistrationItemsVisibility();
    }

    public void setupButtons() {
        // This function operates under the assumption that the
        // toggleMode has already been flipped.
        final Button signInButton = (Button)view.findViewById(R.id.signInButton);
        final Button registerButton = (Button)view.findViewById(R.id.registerButton);

        if (loginMode) {
            signInButton.setText(R.string.signin);
            registerButton.setText(R.string.register_toggle);
        } else {
            signInButton.setText(R.string.signin_toggle);
            registerButton.setText(R.string.register);
        }

        // Enabled first, then disabled only in registration mode while a ToS text exists and its
        // box is unchecked.
        registerButton.setEnabled(true);

        // If TOS is used, make sure that the button views are disabled
        // accordingly
        String strTos = getString(R.string.tosText);
        CheckBox tosCheck = (CheckBox)view.findViewById(R.id.tosCheck);
        if (!loginMode && !tosCheck.isChecked() && strTos != null && strTos.length() > 0)
            registerButton.setEnabled(false);
    }

    public void setRegistrationItemsVisibility() {

        // Show or hide the custom fields
        View customField1Container = view.findViewById(R.id.customField1Container);

        View customField2Container = view.findViewById(R.id.customField2Container);

        View customField3Container = view.findViewById(R.id.customField3Container);

        // Setup values and visibility
        String strName1 = getString(R.string.customField1Name);

        String strName2 = getString(R.string.customField2Name);

        String strName3 = getString(R.string.customField3Name);

        // A custom field shows only in registration mode and only when its name string is not
        // empty. The same rule applies to fields 2 and 3.
        if (loginMode || strName1 == null || strName1.length() == 0) {
            customField1Container.setVisibility(View.GONE);
        } else {
            customField1Container.setVisibility(View.VISIBLE);
        }

        if (loginMode || strName2 == null || strName2.length() == 0) {
            customField2Container.setVisibility(View.GONE);
        } else {
            customField2Container.setVisibility(View.VISIBLE);
        }

        if (loginMode || strName3 == null || strName3.length() == 0) {
            customField3Container.setVisibility(View.GONE);
        } else {
            customField3Container.setVisibility(View.VISIBLE);
        }

        // Setup TOS visibility
        View tosContainer = view.findViewById(R.id.tosContainer);
        String strTos = getString(R.string.tosText);
        // The ToS block shows only in registration mode and only when the ToS text is not empty.
        if (!loginMode && strTos != null && strTos.length() != 0) {
            tosContainer.setVisibility(View.VISIBLE);
        } else {
            tosContainer.setVisibility(View.GONE);
        }
    }

    public void setRegistrationItemsInputMasks() {

        EditText customField1Text = (EditText)view.findViewById(R.id.customField1Text);
        EditText customField2Text = (EditText)view.findViewById(R.id.customField2Text);
        EditText customField3Text = (EditText)view.findViewById(R.id.customField3Text);
        String strMask1 = getString(R.string.customField1Mask);
        String strMask2 = getString(R.string.customField2Mask);
        String strMask3 = getString(R.string.customField3Mask);

        // Only the mask value "phone" adds length limit, pattern filter and formatter; any other
        // mask leaves the field unfiltered.
        if ("phone".equals(strMask1)) {
            customField1Text.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(phoneLength), // Filter to 14 characters (10 digits + ( ) - space)
                getPhoneInputFilter()
            });

            customField1Text.addTextChangedListener(getPhoneTextWatcher());
        }

        if ("phone".equals(strMask2)) {
            customField2Text.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(phoneLength), // Filter to 14 characters (10 digits + ( ) - space)
                getPhoneInputFilter()
            });
            customField2Text.addTextChangedListener(getPhoneTextWatcher());
        }

        if ("phone".equals(strMask3)) {
            customField3Text.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(phoneLength), // Filter to 14 characters (10 digits + ( ) - space)
                getPhoneInputFilter()
            });
            customField3Text.addTextChangedListener(getPhoneTextWatcher());
        }

    }

    private InputFilter getPhoneInputFilter() {
        return new PartialRegexInputFilter(phonePattern);
    }

    private TextWatcher getPhoneTextWatcher(){
        //simple method to setup and return a PhoneNumberTextWatcher for phone numbers.
        return new PhoneNumberTextWatcher();
    }

    // Constants

    private final int phoneLength = 14;
    /**
     * Matches "(555) 123-4567", which is exactly 14 characters and so fits phoneLength.
     */
    private final String phonePattern = "\\(?\\d{3}\\) \\d{3}\\-\\d{4}";

    public class PartialRegexInputFilter implements InputFilter{
        //pattern that partial input is validated against in the filter function
        private Pattern mPattern;
        public PartialRegexInputFilter(String pattern){
            mPattern = Pattern.compile(pattern);
        }

        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                                   Spanned destination, int destinationStart, int destinationEnd) {

            // Builds the text the field would hold if the edit were accepted: destination up to
            // the edit point, the new characters, then the rest of the destination.
            String result=
                    destination.subSequence(0, destinationStart).toString()
                            + source.subSequence(sourceStart, sourceEnd)
                            + destination.subSequence(destinationEnd, destination.length()).toString();

            Matcher matcher = mPattern.matcher(result);

            //accept the input if it is a full match or could still become one
            if (matcher.matches() || matcher.hitEnd()) {
                // Returning null keeps the edit unchanged, and returning "" drops it.
                return null;
            }

            //this filter rejects the user input if we don't want to allow the mask to continue in a valid state
            return "";
        }

    }

    protected class PhoneNumberTextWatcher implements TextWatcher {

        private boolean isFormatting;
        private boolean deletingDelimiter;
        private boolean deletingBackward;
        private int delimiterStart;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Intentionally left blank.
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
            //if the text watcher is not currently doing any formatting
            if(!isFormatting){
                //get the current selection.
                int selectionStart = Selection.getSelectionStart(s);
                int selectionEnd = Selection.getSelectionEnd(s);

                //if the user is deleting one of the mask delimiters ) or -,
                //remember it so the neighbouring character is deleted as well
                if (s.length() > 1 // Can delete another character
                        && count == 1 // Deleting only one character
                        && after == 0 // Deleting
                        && (s.charAt(start) == '-' || s.charAt(start) == ')') // a mask delimeter
                        && selectionStart == selectionEnd) { // There is no selection

                    deletingDelimiter = true;
                    delimiterStart = start;

                    // A caret just after the deleted character means a backspace. Otherwise it was
                    // a forward delete.
                    if (selectionStart == start + 1)
                        deletingBackward = true;
                    else
                        deletingBackward = false;
                } else {
                    deletingDelimiter = false;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

            //if we are not already formatting
            if (!isFormatting) {

                // Set before editing because delete, insert and append here fire this watcher
                // again; the flag makes those nested calls do nothing.
                isFormatting = true;

                //if we meet our prerequisites for deleting a character and we are
                //actively deleting
                if(deletingDelimiter && delimiterStart > 0){
                    //if they were deleting backwards, delete the previous character as well
                    if(deletingBackward){
                        // For a backspace over ')' in "(555) 123", the digit before it is also
                        // removed, giving "(55 123".
                        if((delimiterStart - 1) < s.length())
                            s.delete(delimiterStart - 1, delimiterStart);
                    } else { // If they were deleting forward, delete the next character
                        if(delimiterStart < s.length())
                            s.delete(delimiterStart, delimiterStart + 1);
                    }
                }
                // Masks as the user types: "5" becomes "(5", "(555" gets ") ", and "(555) 123"
                // gets "-", so the user types digits only.
                if(s.length() == 1)
                    s.insert(0, "(");
                if(s.length() == 4)
                    s.append(") ");
                if (s.length() == 9)
                    s.append('-');
/* US Format Only */
                isFormatting = false;
            }
        }
    }
}
