/*
 * Static helpers for recipient numbers. isPhoneNumber checks the characters of one entry.
 * validatePhoneNumbers splits a comma-separated list, checks each entry with isPhoneNumber,
 * collects the valid ones into the caller's set and shows a toast on failure. formatNumber turns
 * an address into display text.
 */
package smsr.com.sc;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.util.HashSet;
import java.util.StringTokenizer;

public class PhoneHelper {
	private static final String PHONE_NUMBER_SEPARATORS = " ()-./";
	
	/**
	 * Accepts digits, the separators in PHONE_NUMBER_SEPARATORS and a '+' only as the first
	 * character, and needs at least one digit: "+1 (555) 123" passes, while "12+3", "()" and an
	 * empty string fail.
	 */
	public static boolean isPhoneNumber(String recipient) {
		int len = recipient.length();
		int digitCount = 0;

		for (int i = 0; i < len; i++) {
			char c = recipient.charAt(i);
			if (Character.isDigit(c)) {
				digitCount++;
				continue;
			}
			if (PHONE_NUMBER_SEPARATORS.indexOf(c) < 0) {
				if (c == '+' && i == 0) {
					continue;
				}
				return false;
			}
		}
		return digitCount != 0;
	}
	
	/**
	 * Parses a comma separated string of numbers and returns false if any of
	 * them is invalid or none is found.  Valid numbers found in the entered
	 * string are saved to toNumbers.
	 */
	public static boolean validatePhoneNumbers(Context ctx ,String phone_nr, HashSet<String> toNumbers) {			
			  //Check the numbers first 
			  StringTokenizer st = new StringTokenizer(phone_nr,",",false); 
			  
			  while(st.hasMoreTokens())
			  {
				  String value = st.nextToken().trim();
				  // Empty pieces, such as the middle of "a,,b" or a trailing comma, are skipped
				  // rather than rejected.
				  if (value.length() == 0) continue;
				  
				  // Stops at the first bad entry, and entries before it stay in toNumbers: for
				  // "555-1234, abc" the set gets 555-1234 and the method returns false.
				  if (!isPhoneNumber(value)) {
					  	
		        		Toast toast = Toast.makeText(ctx,ctx.getString(R.string.invalid_phone_number) + ": " + value + ", " + ctx.getString(R.string.please_correct_typo), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						return false;
				  }
				  if (!toNumbers.contains(value)){
					  toNumbers.add(value);
				  }		  
			  }		  
			  
			  // Entries already in the set before the call count too, so input with no numbers
			  // fails here only when toNumbers started empty.
			  if (toNumbers.size() == 0) {
					Toast toast = Toast.makeText(ctx, ctx.getString(R.string.no_valid_number), Toast.LENGTH_SHORT );
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					return false;
				}
			  return true;  
	}
	
	public static String formatNumber(String address, Context ctx) {
		if (address == null || address.length() == 0) {
			// A null or empty address is shown as the hidden-number string.
			return ctx.getApplicationContext().getString(R.string.hidden_number);
		} else {
			return PhoneNumberUtils.formatNumber(address);
		}
	}
	
}
