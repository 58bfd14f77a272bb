/*
 * Wraps an Android TextToSpeech engine. The constructor starts the engine and registers its
 * callbacks. speakText reads the text and language from the active activity's API and speaks only
 * after init has succeeded; stopSpeaking halts speech and shutdown releases the engine. The engine
 * callbacks post to the main looper to tell the activity that speech started or finished, or to
 * show an error message. stoppedByUser keeps a stop from being reported as completion.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.jalnolix.mobiletogether.R;

import java.util.HashMap;
import java.util.Locale;

class TextToSpeechHelper {

	/**
	 * Looks up the activity on every call, so callbacks reach whichever instance is active when
	 * they run.
	 */
	MobileTogetherWorkingActivity getActivity() {
		return MobileTogetherWorkingActivity.getActiveInstance();
	}
	
	TextToSpeech tts =  null;
	boolean 	 ready = false,
			 	 stoppedByUser = false;
	
	TextToSpeechHelper(final Context context)
	{
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {

				// Any status other than ERROR counts as success. ready is set only while tts is
				// non-null, so an init result that arrives after shutdown leaves it false and
				// speakText stays a no-op.
				switch (status) {
				case TextToSpeech.ERROR:
					break;
				default:
					if (tts != null)
						ready = true;
				}
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

			@Override
			public void onDone(String utteranceId) {
				// After stopSpeaking, the engine's onDone is ignored, so the activity is not told
				// that speech completed.
				if (!stoppedByUser)
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							getActivity().onSpeechCompleted();
						}
					});				
			}

			@Override
			public void onError(String utteranceId) {
				
				// Posted so the activity is called on the UI thread rather than on the engine's
				// callback thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
				String uiMessage = MobileTogetherActivityBase.getResourceString(R.string.error_ontexttospeech);
				uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_unknown);

				 getActivity().showErrorMessage(uiMessage);							
				}});	
								
			}			

			@Override
			public void onStart(String utteranceId) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						getActivity().onSpeechStarted();
				}});
			}
			
			// Appends a code-specific message to the common prefix; a code not listed below leaves
			// only the prefix.
			@Override
			public void onError(String utteranceId, final int errorCode) {

				String uiMessage = MobileTogetherActivityBase.getResourceString(R.string.error_ontexttospeech);
				switch (errorCode)
				{
				case TextToSpeech.ERROR_SYNTHESIS:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_synthesis);
					break;
				case TextToSpeech.ERROR_OUTPUT:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_output);
					break;
				case TextToSpeech.ERROR_SERVICE:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_service);
					break;
				case TextToSpeech.ERROR_NETWORK:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_network);
					break;
				case TextToSpeech.ERROR_NETWORK_TIMEOUT:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_networktimeout);
					break;
				case TextToSpeech.ERROR_INVALID_REQUEST:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_invalid_request);
					break;
				case TextToSpeech.ERROR_NOT_INSTALLED_YET:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_notinstalledyet);
					break;
				case TextToSpeech.ERROR:
					uiMessage += MobileTogetherActivityBase.getResourceString(R.string.texttospeech_error_generic);
				}
				
				final String finalMessage = uiMessage;
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {

						getActivity().showErrorMessage(finalMessage);
						
					};
				});
			}			
		});
	}
	
	boolean isSpeaking()
	{
		return (tts != null && tts.isSpeaking());
	}
	
	void shutdown()
	{
		// tts is cleared after release, so the null checks in the other methods turn later calls
		// into no-ops.
		if (tts != null)
			tts.shutdown();
		tts = null;
	}
	
	/**
	 * Does nothing until init has succeeded. QUEUE_FLUSH drops anything queued or playing. Every
	 * call uses the same utterance id, so the callbacks can't tell one call from another.
	 */
	void speakText()
	{
		if (ready && tts != null)
		{
			stoppedByUser = false;
			String text2say = getActivity().GetApi().getTextToSpeechText();
			String language = getActivity().GetApi().getTextToSpeechLanguage();
			
			// A value such as "en-US" becomes language "en" and country "US"; parts after the
			// second are ignored. The language is set only when the engine reports it available at
			// some level; otherwise the engine keeps its previous language.
			if (language != null && language.length() > 0)
			{
				String[] ls = language.split("-");
				
				Locale l;
				if (ls.length > 1)
					l = new Locale(ls[0], ls[1]);
				else
					l = new Locale(ls[0]);
				
				int langAvail = tts.isLanguageAvailable(l);

				if (langAvail == TextToSpeech.LANG_AVAILABLE ||
					langAvail == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
					langAvail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
					tts.setLanguage(l);
				}
				
			}
			
			// Both branches pass the same utterance id: from API 21 it is a direct argument, and
			// on older versions it goes through the params map.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
				tts.speak(text2say, TextToSpeech.QUEUE_FLUSH, null, "myMessageID");
			else
			{
				HashMap<String,String> ttsParams = new HashMap<String, String>();
				ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "myMessageID");
				tts.speak(text2say, TextToSpeech.QUEUE_FLUSH, ttsParams);
			}						
		}
	}
	
	void stopSpeaking()
	{
		if (tts != null)
		{
			stoppedByUser = true;
			tts.stop();
		}
	}
	
	/**
	 * Parses the tag the way speakText does: "de-AT" gives Locale("de", "AT") and "fr" gives
	 * Locale("fr"). It needs a live engine, so it must be called before shutdown.
	 */
	boolean isLanguageSupported(String lang)
	{
		String[] ls = lang.split("-");
		
		Locale l;
		if (ls.length > 1)
			l = new Locale(ls[0], ls[1]);
		else
			l = new Locale(ls[0]);
		
		int langAvail = tts.isLanguageAvailable(l);

		if (langAvail == TextToSpeech.LANG_AVAILABLE ||
			langAvail == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
			langAvail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
			return true;
		else 
			return false;
	}
}
