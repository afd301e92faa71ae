/*
 * Holds a Context, a set of strings and a text in public fields set by the constructor.
 */
package smsr.com.sc;

import android.content.Context;

import java.util.HashSet;

public class MessageData {
	
	public MessageData(Context c, HashSet<String> pn, String mt) {
		mContext = c;
		mPhoneNumbers = pn;
		mMessageText = mt;
	}
	
	public Context mContext;
	public HashSet<String> mPhoneNumbers;
	public String mMessageText;
	
}
