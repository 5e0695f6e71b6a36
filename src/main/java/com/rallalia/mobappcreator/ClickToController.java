/*
 * Opens a phone call, email chooser or SMS composer for a section's configured contact, picked by
 * the "subtype" extra ("call", "mail" or "sms"), after registering a sectionID event. When the
 * launched activity returns with request code 1, side-menu apps (menu type "4") reopen
 * ModuleLauncher at section 0, and this activity then finishes.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ClickToController extends Activity {
	private MainConfig appState;
	private int section_pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = this.getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		appState = ((MainConfig)this.getApplicationContext());
		
		new AsyncEventRegister(this, "sectionID", appState.getWs().getSections().get(section_pos).getSectionID()).execute();
		
		//check which one we are calling
        String subtype = b.getString("subtype");
        if(subtype.equals("call")) {
        	// ACTION_CALL places the call directly instead of opening the dialer, which Android
        	// allows only with the CALL_PHONE permission.
        	Intent i = new Intent(android.content.Intent.ACTION_CALL);
	        i.setData(Uri.parse("tel:"+appState.getWs().getSections().get(section_pos).getPhone()));
	        startActivityForResult(i, 1);
        } else if(subtype.equals("mail")) {
        	Intent i = new Intent(Intent.ACTION_SEND);
	        i.setType("text/plain");
	        i.putExtra(Intent.EXTRA_EMAIL, new String[]{appState.getWs().getSections().get(section_pos).getMailTo()});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, appState.getWs().getSections().get(section_pos).getMailSubject());
	        i.putExtra(Intent.EXTRA_TEXT, appState.getWs().getSections().get(section_pos).getMailBody());
	        // The chooser lets the user pick a mail app; the empty string gives it no title.
	        startActivityForResult(Intent.createChooser(i, ""), 1);
        } else if(subtype.equals("sms")) {
				// The recipient goes in the sms: URI and the message text in the sms_body extra.
				Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("sms:"+appState.getWs().getSections().get(section_pos).getSmsTo()));
				i.putExtra("sms_body", appState.getWs().getSections().get(section_pos).getSmsText());
				startActivityForResult(i, 1);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			if(appState.getWs().getConfig().getMenuType().equals("4")) {
				Intent intent = new Intent(this, ModuleLauncher.class);
				// This activity has no screen of its own, so side-menu apps go back to the first
				// section.
				intent.putExtra("section_pos", 0);
				startActivity(intent);
			}
        }
		// Runs for every result, so this activity never stays open after the launched one returns.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    appState.startActivityTransitionTimer();
	}
}
