/*
 * Acts as a dispatcher with no screen of its own. It reads a section index, plus an optional
 * category id and a more-categories flag, from the intent and looks that section up in the
 * configuration held by MainConfig. It then starts the activity that matches the section's type
 * and subtype. The target receives the section id and index in a fresh bundle, plus the category
 * id, subtype, HTML content or category level that its type needs. The launcher finishes itself
 * straight after, so it never stays on the back stack.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rallalia.mobappcreator.ML.CatsViewController;
import com.rallalia.mobappcreator.Share.ShareViewController;
import com.rallalia.mobappcreator.Twitter.TwitterVC;

public class ModuleLauncher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();

		// Bundle.getInt returns 0 when the key is absent, so a missing index selects the first
		// section.
		int section_pos = b.getInt("section_pos");
		String cat_id = b.getString("cat_id");
		String has_more_cats = b.getString("has_more_cats");
		Intent i;

		MainConfig appState = ((MainConfig) getApplicationContext());
		String section_id = appState.getWs().getSections().get(section_pos)
				.getSectionID();
		String type = appState.getWs().getSections().get(section_pos).getType();
		String subtype = appState.getWs().getSections().get(section_pos)
				.getSubtype();
		String show_cat_page = appState.getWs().getSections().get(section_pos)
				.getShowCategoryPage();

		Bundle bundle = new Bundle();
		bundle.putString("section_id", section_id);
		bundle.putInt("section_pos", section_pos);

		// The category page takes precedence over the section type when the section enables it and
		// either no category is chosen yet or the chosen one has more categories. For example,
		// show_cat_page "1" with cat_id "7" and has_more_cats "0" skips it and lets the type
		// decide.
		if (show_cat_page != null && show_cat_page.equals("1")
				&& (cat_id == null || (has_more_cats != null && has_more_cats.equals("1")))) {
			bundle.putString("cat_id", cat_id);
			i = new Intent(ModuleLauncher.this,
					CategoryViewController.class);
			i.putExtras(bundle);
		} else if (type.equals("TableViewController")) {
			bundle.putString("cat_id", cat_id);
			if (subtype.equals("event")) {
				i = new Intent(ModuleLauncher.this, EventViewController.class);
				i.putExtras(bundle);
			} else {
				i = new Intent(ModuleLauncher.this, TableViewController.class);
				i.putExtras(bundle);
			}
		} else if (type.equals("TwitterVC")) {
			i = new Intent(ModuleLauncher.this, TwitterVC.class);
			i.putExtras(bundle);
		} else if (type.equals("PhotoViewController")) {
			bundle.putString("cat_id", cat_id);
			if (subtype.equals("swipe")) {
				i = new Intent(ModuleLauncher.this, SwypePhotoView.class);
			} else {
				i = new Intent(ModuleLauncher.this,
						PhotoViewController.class);
			}
			i.putExtras(bundle);
		} else if (type.equals("ClickTo")) {
			i = new Intent(ModuleLauncher.this, ClickToController.class);
			bundle.putString("subtype", subtype);
			i.putExtras(bundle);
		} else if (type.equals("WebViewController")) {

			// The "html" subtype passes the section's HTML body with an empty URL. Any other
			// subtype passes an empty body with the section URL, so WebViewController always
			// receives both keys.
			if (subtype.equals("html")) {
				bundle.putString("html_data",appState.getWs().getSections().get(section_pos).getHtmlBody());
				bundle.putString("html_url","");
			}
			else {
				bundle.putString("html_data","");
				bundle.putString("html_url",appState.getWs().getSections().get(section_pos).getURL());
			}
				
			i = new Intent(ModuleLauncher.this, WebViewController.class);

			i.putExtras(bundle);
		} else if (type.equals("AboutUsViewController")) {
			i = new Intent(ModuleLauncher.this, AboutUsViewController.class);
			i.putExtras(bundle);
		} else if (type.equals("CopyrightVC")) {
			i = new Intent(ModuleLauncher.this, AboutUsViewController.class);
			i.putExtras(bundle);
		} else if (type.equals("RadioVC")) {
			i = new Intent(ModuleLauncher.this, StreamPlayerActivity.class);
			i.putExtras(bundle);
		} else if (type.equals("AlbumViewController")) {
			bundle.putString("cat_id", cat_id);
			i = new Intent(ModuleLauncher.this, AlbumViewController.class);
			i.putExtras(bundle);
		} else if (type.equals("MercadolibreVC")) {
			// The category level rises by one for each step into MercadolibreVC categories. With
			// no cat_level extra, getInt yields 0, so the first level sent is 1.
			int cat_level = b.getInt("cat_level");
			bundle.putString("cat_id", cat_id);
			cat_level = cat_level+1;
			bundle.putInt("cat_level", cat_level);
			i = new Intent(ModuleLauncher.this,
					CatsViewController.class);
			i.putExtras(bundle);
		}  else if (type.equals("MercadolibreItemsVC")) {
			bundle.putString("cat_id", cat_id);
			i = new Intent(ModuleLauncher.this,
					TableViewController.class);
			i.putExtras(bundle);
			
		}else if (type.equals("ShareVC")) {
			i = new Intent(ModuleLauncher.this, ShareViewController.class);
			i.putExtras(bundle);
		} else {
			// Any type not matched above falls back to MainActivity, which still receives the
			// section id and index.
			i = new Intent(ModuleLauncher.this, MainActivity.class);
			i.putExtras(bundle);
		}
		startActivity(i);

		finish();

	}
}
