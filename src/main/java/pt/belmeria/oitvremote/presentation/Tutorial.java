/*
 * Activity that steps through static tutorial pages with back and forward buttons, each page
 * setting one text and one or two images. A single index, state, changed by clicklistener, picks
 * the page through a switch. ensureViews then rebuilds a ViewFlipper that holds only that page's
 * images and cycles it when it holds more than one. Page tut_10 hides the next button and shows
 * the close button, and tut_7 and tut_9 do the reverse.
 */
package pt.belmeria.oitvremote.presentation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import pt.belmeria.oitvremote.R;

/**
 * Classe responsável pela navegação entre os ecrãs do Tutorial que é usado 
 * para descrever e familiarizar o consumidor final com o screenflow da 
 * aplicação. Todo o conteúdo é estático.
 */
public class Tutorial extends Activity {
	Context mContext;
	TextView first_text_tut;
	ImageView first_image_tut;
	ImageView second_image_tut;
	ImageView third_image_tut;
	ViewFlipper first_fliper;
	ViewFlipper second_fliper;
	Button next_b;
	Button back_b;
	Button fechar;
	
	Animation anim_set;
	Animation anim2_set;
	/**
	 * state is the page index, kept between tut_0 and tut_10 by the button handler.
	 */
	int state,last_state;
	
	/**
	 * Page indices matched by the switch in clicklistener.
	 */
	static final int tut_0=0,tut_1=1,tut_2=2,tut_3=3,tut_4=4,tut_5=5,tut_6=6,tut_7=7,tut_8=8,
	tut_9=9,tut_10=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Tutorial");
		setContentView(R.layout.ctutorial);
		mContext=getBaseContext();
		
		state=tut_0;
		last_state=tut_0;
		
		back_b=(Button)findViewById(R.id.b_back);
		next_b=(Button)findViewById(R.id.b_forward);
		fechar=(Button)findViewById(R.id.b_exit); 
		fechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		second_fliper=(ViewFlipper)findViewById(R.id.second_fliper);

		first_image_tut=(ImageView)findViewById(R.id.first_im); 
		second_image_tut=(ImageView)findViewById(R.id.second_im);
		third_image_tut=(ImageView)findViewById(R.id.third_im);
		first_text_tut=(TextView)findViewById(R.id.first_text);
		
		// At start the flipper cycles only the opening page's two images, which are set just
		// below; ensureViews re-adds the third image for any page that passes a third resource.
		second_fliper.removeView(third_image_tut);
		back_b.setOnClickListener(clicklistener);
		next_b.setOnClickListener(clicklistener);
		
		first_image_tut.setImageResource(R.drawable.tut_0);
		second_image_tut.setImageResource(R.drawable.tut_1);

		// Images slide in from the right and out to the left as the flipper cycles.
		second_fliper.setInAnimation(AnimationUtils.loadAnimation(this.getBaseContext(),R.anim.slide_in_right));
		second_fliper.setOutAnimation(AnimationUtils.loadAnimation(this.getBaseContext(),R.anim.slide_out_left));
    	second_fliper.startFlipping();
	}
	
	 View.OnClickListener clicklistener  =new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zero means no image, because ensureViews skips any resource that is not above 0;
				// pages that set only res1 therefore show one still image.
				int res1=0,res2=0,res3=0;
				
				if(v.getId()==R.id.b_back){
					// Back stops at tut_0, and forward stops at tut_10.
					if(state>0)
						state--;
					
					// Back from tut_10 gives 9, which is redirected to tut_7, so the last page
					// goes straight back to page 7.
					if(state==tut_9)
						state=tut_7;
				}
				
				if(v.getId()==R.id.b_forward){
					if(state<tut_10)
						state++;
					
					// Forward from tut_7 gives 8, which jumps to tut_10, so the forward pass runs
					// 0 to 7 and then 10.
					if(state==tut_8)
						state=tut_10;
				}
				
				mContext.getResources();
				
				switch (state)
				{
					case tut_0 :
						first_text_tut.setText(R.string.tut_0);
						res1=R.drawable.tut_0;
						res2=R.drawable.tut_1;
						ensureViews(res1, res2, res3);
						// The back button is hidden on the first page; tut_1 makes it visible
						// again.
						back_b.setVisibility(View.INVISIBLE);
						last_state=tut_0;
						
					break;
					
					case tut_1 :
						first_text_tut.setText(R.string.tut_1);
						res1=R.drawable.tut_2;
						ensureViews(res1, res2, res3);
						back_b.setVisibility(View.VISIBLE);
						last_state=tut_1;
					break;
					
					case tut_2  :
						first_text_tut.setText(R.string.tut_2);
						res1=R.drawable.tut_25;
						res2=R.drawable.tut_26;
						ensureViews(res1, res2, res3);
						last_state=tut_2;
					break;
					
					case tut_3 :
						first_text_tut.setText(R.string.tut_3);
						res1=R.drawable.tut_32;
						res2=R.drawable.tut_31;
						ensureViews(res1, res2, res3);
						last_state=tut_3;
					break;
					
					case tut_4 :
						first_text_tut.setText(R.string.tut_4);
						res1=R.drawable.tut_4;
						ensureViews(res1, res2, res3);
						last_state=tut_4;
					break;
					
					case tut_5 :
						first_text_tut.setText(R.string.tut_5);
						res1=R.drawable.tut_51;
						ensureViews(res1, res2, res3);
						last_state=tut_5;
					break;
					
					case tut_6 :
						first_text_tut.setText(R.string.tut_6);
						res1=R.drawable.tut_61;
						res2=R.drawable.tut_62;
						ensureViews(res1, res2, res3);
						last_state=tut_6;
					break;
					
					case tut_7 :
						first_text_tut.setText(R.string.tut_7);
						res1=R.drawable.tut_7;
						ensureViews(res1, res2, res3);
						last_state=tut_7;
						// Shows the next button and hides the close button again when returning
						// here from tut_10.
						next_b.setVisibility(View.VISIBLE);
						fechar.setVisibility(View.GONE);
					break;
					
					case tut_8 :
						first_text_tut.setText(R.string.tut_8);
						res1=R.drawable.tut_8;
						ensureViews(res1, res2, res3);
						last_state=tut_8;
					break;
					
					case tut_9 :
						first_text_tut.setText(R.string.tut_9);
						// Linkify turns web addresses, emails and phone numbers in the page text
						// into clickable links.
						Linkify.addLinks(first_text_tut, Linkify.ALL);
						res1=R.drawable.tut_9;
						ensureViews(res1, res2, res3);
						last_state=tut_9;
						next_b.setVisibility(View.VISIBLE);
						fechar.setVisibility(View.GONE);
						
					break;
					
					case tut_10:
						first_text_tut.setText(R.string.tut_10);
						res1=R.drawable.tut_101;
						res2=R.drawable.tut_102;
						ensureViews(res1, res2, res3);
						last_state=tut_10;
						// On the last page the next button is replaced by the close button.
						next_b.setVisibility(View.GONE);
						fechar.setVisibility(View.VISIBLE);
					break;
				}
			}
	};
		
	/**
	 * The shorter overloads fill the missing resources with 0, meaning no image.
	 */
	void ensureViews(int res1) {
		ensureViews(res1,0);
	}
	
	void ensureViews(int res1,int res2) {
		ensureViews(res1,res2,0);
	}
	
	void ensureViews(int res1,int res2,int res3) {
		// The flipper is stopped and emptied first so that no image from the previous page
		// remains; views are re-added in the order first, second, third.
		second_fliper.stopFlipping();
		second_fliper.removeAllViews();
		second_fliper.invalidate();
		
		// All three images are hidden, and only those given a resource above 0 are shown again.
		first_image_tut.setVisibility(View.GONE);
		second_image_tut.setVisibility(View.GONE);
		third_image_tut.setVisibility(View.GONE);
		
		if (res1>0) {
			first_image_tut.setImageResource(res1);
			first_image_tut.setVisibility(View.VISIBLE);
			second_fliper.addView(first_image_tut);
		}
		if (res2>0) {
			second_image_tut.setImageResource(res2);
			second_image_tut.setVisibility(View.VISIBLE);
			second_fliper.addView(second_image_tut);
		}
		if (res3>0) {
			third_image_tut.setImageResource(res3);
			third_image_tut.setVisibility(View.VISIBLE);
			second_fliper.addView(third_image_tut);
		}				
		// Cycling starts only with two or more images: tut_2 adds two and flips between them,
		// while tut_4 adds one and shows it still.
		if (second_fliper.getChildCount()>1) {
			second_fliper.startFlipping();
		} else {
			second_fliper.setDisplayedChild(0);
		}
		
	}
		

	
}
