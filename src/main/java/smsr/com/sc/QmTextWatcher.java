package smsr.com.sc;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

/**
 * Counts a message as it is typed: shows the characters left in the current part and the
 * number of SMS parts, and enables the button only while there is text.
 */
public class QmTextWatcher implements TextWatcher
{
	private TextView mInfo;
	private Button mButton;
	
	public QmTextWatcher(Context context, TextView info, Button button)
	{
		mInfo = info;
		mButton = button;
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	public void afterTextChanged(Editable s)
	{
		// calculateLength gives {parts, units used, units left in the last part, unit size}.
		// "Hi" shows "158 / 1".
		int[] params = SmsMessage.calculateLength(s, false);
		mInfo.setText(params[2] + " / " + params[0]);
		mButton.setEnabled(s.length() > 0);
	}
}
