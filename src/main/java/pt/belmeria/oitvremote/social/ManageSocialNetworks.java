package pt.belmeria.oitvremote.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pt.belmeria.oitvremote.R;
import pt.belmeria.oitvremote.facebook.PostCurrentProgramOnFacebook;
import pt.belmeria.oitvremote.social.facebook.FacebookWebservice;
import pt.belmeria.oitvremote.social.twitter.TwitterWebservice2;
import pt.belmeria.oitvremote.templates.ActivityTemplate;
import pt.belmeria.oitvremote.templates.TemplateUtil;
import pt.belmeria.oitvremote.twitter.TwitterActivity3;
import pt.belmeria.stbremote.control.STBRemoteCurrentConfiguration;

/**
 * Settings screen listing Facebook and Twitter with whether each is logged in. Tapping a network
 * that is logged out opens its posting screen only to log in; tapping one that is logged in asks
 * and then logs it out. The states are read again on every start, so they are current after a
 * login screen closes.
 */
public class ManageSocialNetworks extends ActivityTemplate {

	ListView lv;
	ArrayList<SocialNetworksAdapter.SocialNetwork> networks;
	SocialNetworksAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managesocialnetworks);

		networks = new ArrayList<SocialNetworksAdapter.SocialNetwork>();

		SocialNetworksAdapter.SocialNetwork facebook = new SocialNetworksAdapter.SocialNetwork();
		facebook.iconresource = R.drawable.facebook_icon;
		facebook.name = "Facebook";
		facebook.provider = SocialNetworksAdapter.SocialNetwork.Provider.facebook;
		networks.add(facebook);

		SocialNetworksAdapter.SocialNetwork twitter = new SocialNetworksAdapter.SocialNetwork();
		twitter.iconresource = R.drawable.twittericon;
		twitter.name = "Twitter";
		twitter.provider = SocialNetworksAdapter.SocialNetwork.Provider.twitter;
		networks.add(twitter);

		adapter = new SocialNetworksAdapter(this, networks);
		lv = (ListView) findViewById(R.id.socialnetworks_lv);
		lv.setCacheColorHint(0);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(itemlistener);
	}

	@Override
	public void onStart() {
		super.onStart();
		refresh();
	}

	/**
	 * Reads each network's stored login and redraws the rows.
	 */
	void refresh() {
		for (SocialNetworksAdapter.SocialNetwork network : networks) {
			if (network.provider == SocialNetworksAdapter.SocialNetwork.Provider.facebook) {
				network.isloggedin = FacebookWebservice.isLoggedIn(context);
			}
			else {
				network.isloggedin = TwitterWebservice2.isLoggedIn(context);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Starts the network's posting screen with EXTRA_LOGIN, which logs in and closes without
	 * posting.
	 */
	void login(SocialNetworksAdapter.SocialNetwork network) {
		if (!STBRemoteCurrentConfiguration.isNetworkOn(context)) {
			TemplateUtil.NoNetworkAlert(ManageSocialNetworks.this, null);
			return;
		}
		Intent intent;
		if (network.provider == SocialNetworksAdapter.SocialNetwork.Provider.facebook) {
			intent = new Intent(ManageSocialNetworks.this, PostCurrentProgramOnFacebook.class);
			intent.putExtra(PostCurrentProgramOnFacebook.EXTRA_LOGIN, true);
		}
		else {
			intent = new Intent(ManageSocialNetworks.this, TwitterActivity3.class);
			intent.putExtra(TwitterActivity3.EXTRA_LOGIN, true);
		}
		startActivity(intent);
	}

	/**
	 * Asks first; on yes the stored login is removed and the row redrawn.
	 */
	void logout(final SocialNetworksAdapter.SocialNetwork network) {
		DialogInterface.OnClickListener YesClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (network.provider == SocialNetworksAdapter.SocialNetwork.Provider.facebook) {
					FacebookWebservice.logout(context);
				}
				else {
					TwitterWebservice2.logout(context);
				}
				refresh();
			}
		};

		if (network.provider == SocialNetworksAdapter.SocialNetwork.Provider.facebook) {
			ShowAlertDialogYesNo(
					R.string.managesocialnetworks_facebookconfirmtitle,
					R.string.managesocialnetworks_facebookconfirmtext,
					R.string.managesocialnetworks_facebookconfirmyes,
					YesClickListener,
					R.string.managesocialnetworks_facebookconfirmno,
					null);
		}
		else {
			ShowAlertDialogYesNo(
					R.string.managesocialnetworks_twitterconfirmtitle,
					R.string.managesocialnetworks_twitterconfirmtext,
					R.string.managesocialnetworks_twitterconfirmyes,
					YesClickListener,
					R.string.managesocialnetworks_twitterconfirmno,
					null);
		}
	}

	AdapterView.OnItemClickListener itemlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SocialNetworksAdapter.SocialNetwork network = adapter.getItem(position);
			if (network.isloggedin) {
				logout(network);
			}
			else {
				login(network);
			}
		}
	};
}
