package smsr.com.sc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SnippetEdit extends Activity {

	private EditText snippetView;
	private ImageButton speakButton;
	private TextView msgInfo;
	private String snippet_text = "";
	private long snippet_id = -1;
	 

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.snippet_edit);

        Button okButton = (Button)findViewById(R.id.okButton);
                
        snippetView = (EditText)findViewById(R.id.snippet_text);
        msgInfo = (TextView)findViewById(R.id.msgInfo);
		QmTextWatcher watcher = new QmTextWatcher(this, 
				msgInfo, okButton);
		snippetView.addTextChangedListener(watcher);
        
        
        Intent queryIntent = getIntent();
        Bundle extras = queryIntent.getExtras();
		if (extras!=null)
		{	
			if (extras.containsKey("snippet_id"))
			{
				
				snippet_id = extras.getLong("snippet_id");
					
			}
			if (extras.containsKey("body"))
			{
				
				snippet_text = extras.getString("body");
					
			}
		}
		
        
        snippetView.setText(snippet_text);
        snippetView.setSelection(snippet_text.length());
        
		ImageButton button = (ImageButton)findViewById(R.id.emotions_button);
		button.setOnClickListener(mSmileyListener);		
		        
        button = (ImageButton)findViewById(R.id.format_button);
        button.setOnClickListener(mFormatListener);
                
        speakButton = ((ImageButton)findViewById(R.id.voice_button));
        okButton.setOnClickListener(mOkAction);
        detectVoiceCapabilities();

	}
    
	
	public void detectVoiceCapabilities() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			speakButton.setVisibility(View.GONE);
		} else {
			speakButton.setVisibility(View.VISIBLE);
			speakButton.setOnClickListener(mVoiceListener);
		}		
	}


    View.OnClickListener mVoiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startVoiceRecognitionActivity();
        }
   };
	
	View.OnClickListener mSmileyListener = new View.OnClickListener() { 
		@Override 
		public void onClick(View v) { 
			showSmileyDialog(); 
		} 
	};
	
	View.OnClickListener mFormatListener = new View.OnClickListener() {
		@Override 
		public void onClick(View v) { 
			showFormatDialog(); 
		} 
	};
	
	View.OnClickListener mOkAction = new View.OnClickListener() { 
		@Override 
		public void onClick(View v) { 
			saveAndExit();
		} 
	};		

		    // Create an intent that can start the Speech Recognizer activity
		    private void startVoiceRecognitionActivity() {
		        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
		        		getString(R.string.speak_message));
		        startActivityForResult(intent, ComposerForm.VOICE_RECOGNITION_REQ_ID);
		    }
			
			private AlertDialog mSmileyDialog = null;
		    
		    private void showSmileyDialog() { 
		        if (mSmileyDialog == null) { 
		            int[] icons = SmileyHelper.DEFAULT_SMILEY_RES_IDS; 
		            String[] names = getResources().getStringArray(R.array.default_smiley_names); 
		            String[] texts = getResources().getStringArray(R.array.default_smiley_texts); 
		            
		            final int N = names.length; 
		            
		            List<Map<String, ?>> entries = new ArrayList<Map<String, ?>>(); 
		            
		            for (int i = 0; i < N; i++) { 
		                // We might have different ASCII for the same icon, skip it if 
		                // the icon is already added. 
		                boolean added = false; 
		                for (int j = 0; j < i; j++) { 
		                    if (icons[i] == icons[j]) { 
		                        added = true; 
		                        break; 
		                    } 
		                } 
		                if (!added) { 
		                    HashMap<String, Object> entry = new HashMap<String, Object>(); 
		                    
		                    entry.put("icon", icons[i]); 
		                    entry.put("name", names[i]); 
		                    entry.put("text", texts[i]); 
		                    
		                    entries.add(entry); 
		                } 
		            } 
		            
		            final SimpleAdapter a = new SimpleAdapter( 
		            	this,
		                entries,  
		                R.layout.smiley_menu_item, 
		                new String[] {"icon", "name", "text"}, 
		                new int[] {R.id.smiley_icon, R.id.smiley_name, R.id.smiley_text}); 
		            SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() { 
		                @Override 
		                public boolean setViewValue(View view, Object data, String textRepresentation) { 
		                    if (view instanceof ImageView) { 
		                        Drawable img = getResources().getDrawable((Integer)data);
		                        ((ImageView)view).setImageDrawable(img); 
		                        return true; 
		                    } 
		                    return false; 
		                } 
		            }; 
		            a.setViewBinder(viewBinder); 
		            
		            
		            AlertDialog.Builder b = new AlertDialog.Builder(this); 
		            
		            b.setTitle(getString(R.string.menu_insert_smiley));
		            b.setCancelable(true); 
		            b.setAdapter(a, new DialogInterface.OnClickListener() { 
		                @SuppressWarnings("unchecked")
						public final void onClick(DialogInterface dialog, int which) { 
		                	HashMap<String, Object> item = (HashMap<String, Object>) a.getItem(which); 
		                    
		                    // Insert a space before the smiley text and move the cursor to the end
		                    snippetView.append(" "); 
		                    snippetView.append((String)item.get("text")); 
		                    String text = snippetView.getText().toString();
		                    snippetView.setSelection(text.length());
		                }
		            }); 

		            mSmileyDialog = b.create(); 
		        } 
		        mSmileyDialog.show(); 
		    } 		

		    private AlertDialog mFormatDialog = null;
		    
		    private void showFormatDialog() { 
		        if (mFormatDialog == null) { 
		            AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		            
		            CharSequence [] choices = new CharSequence[] { 
		                    getString(R.string.lower), 
		                    getString(R.string.upper), 
		                    getString(R.string.sentence), 
		                    getString(R.string.proper) 
		                }; 
		                builder.setItems(choices, new DialogInterface.OnClickListener() { 
		                    public void onClick(DialogInterface dialog, int which) { 
		                        String text;
		                    	String result;
		                        switch (which) { 
		                            case 0: 
		                            	text = snippetView.getText().toString();
		                            	result = text.toLowerCase();
		                                snippetView.setText(result);
		                                break; 
		                                
		                            case 1: 
		                            	text = snippetView.getText().toString();
		                            	result = text.toUpperCase();
		                            	
		                            	snippetView.setText(result);
		                                break; 
		                                
		                            case 2: { 
		                            	// To avoid the boring java-styled string manipulating, I convert the original 
		                                // string to lower case completely and then capitalize the first character of 
		                                // every sentence. 
		                                text = snippetView.getText().toString().toLowerCase(); 
		                                if (text.length() == 0) break; 
		                                
		                                StringBuffer formattedBuffer = new StringBuffer(); 
		                                StringTokenizer st = new StringTokenizer(text, ";,.:!?", true); 
		                                while (st.hasMoreTokens()) { 
		                                    String sentence = st.nextToken().trim(); 
		                                    if (sentence.length() == 0) { 
		                                        continue; 
		                                    } 
		                                    
		                                    formattedBuffer.append(sentence.substring(0, 1).toUpperCase()); 
		                                    formattedBuffer.append(sentence.substring(1)); 
		                                    
		                                    // The delimiters are returned as tokens of their own;
		                                    // add a space after each of ;,.:!?
		                                    if ( (";,.:!?".indexOf(sentence) )> -1) {
		                                        formattedBuffer.append(" "); 
		                                    } 
		                                } 
		                                snippetView.setText(formattedBuffer.toString());

		                                break; 
		                            } 
		                            case 3: { 
		                            	text = snippetView.getText().toString().toLowerCase(); 
		                                if (text.length() == 0) break; 
		                                
		                                StringBuffer formattedBuffer = new StringBuffer(); 
		                                StringTokenizer st = new StringTokenizer(text, ";.:!? ,", true); 
		                                while (st.hasMoreTokens()) { 
		                                    String word = st.nextToken().trim(); 
		                                    if (word.length() == 0) { 
		                                        formattedBuffer.append(" "); 
		                                        continue; 
		                                    } 
		                                    
		                                    formattedBuffer.append(word.substring(0, 1).toUpperCase()); 
		                                    formattedBuffer.append(word.substring(1)); 
		                                } 
		                                result = formattedBuffer.toString();
		                                snippetView.setText(result);
		                                break; 
		                            } 
		                            
		                        } 
		                    } 
		                }); 
		                builder.setTitle(getString(R.string.format));
		                mFormatDialog = builder.create(); 
		        } 
		        mFormatDialog.show(); 
		    } 
		
		    private void saveAndExit(){
		    	snippet_text = snippetView.getText().toString();
		    	Intent mIntent = new Intent();
		    	mIntent.putExtra("body", snippet_text);
		    	mIntent.putExtra("snippet_id", snippet_id);
		    	setResult(RESULT_OK, mIntent);
		    	finish();
		    }
		    
		    @Override
		    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		        
		        if (resultCode == RESULT_OK) {
	            if (requestCode == ComposerForm.VOICE_RECOGNITION_REQ_ID)
		        {
		            ArrayList<String> matches = resultIntent.getStringArrayListExtra(
		                    RecognizerIntent.EXTRA_RESULTS);
		            	StringBuffer sb = new StringBuffer();
		           
		            int count = matches.size();
		            // Only the top recognition match is used, as in the composer.
		            if (count > 0) sb.append(matches.get(0));
		            String cur_txt = sb.toString();
		            snippetView.setText(cur_txt);
		            snippetView.setSelection(cur_txt.length());
		            snippetView.requestFocus();
		        }
		        
		        }

		    }
}
