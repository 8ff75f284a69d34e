/*
 * Bridges a Unity game to the EvsaVio token service. A lazily created single instance looks up the
 * UnityPlayer class by reflection, takes its current activity, and runs the EvsaVio calls that
 * touch views on that activity's UI thread. init registers a listener that forwards currency and
 * connection events back to the game through UnitySendMessage. When reflection fails, the activity
 * falls back to the public _activity field and messages are only logged.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.evsavio.android.PCListener;
import com.evsavio.android.EvsaVio;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EvsaVioPlugin
{
	private static EvsaVioPlugin _instance = null;
	/**
	 * Used by getActivity when the UnityPlayer field is missing or cannot be read, so a caller
	 * must set it in that case.
	 */
	public Activity _activity;
	private RelativeLayout _layout;
	private Class<?> _unityPlayerClass;
	private Method _unitySendMessageMethod;
	private Field _unityPlayerActivityField;
	
	
	public static EvsaVioPlugin instance()
	{
		// Created on first use and reused afterwards.
		if( _instance == null )
			_instance = new EvsaVioPlugin();
		
		return _instance;
	}


	public EvsaVioPlugin()
	{
		// Each failure is logged and leaves the fields not yet found null, which getActivity and
		// UnitySendMessage check.
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );	
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
	}
	
	
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the class object passed as receiver is ignored.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
			
		return _activity;
	}

	
	private void UnitySendMessage( String go, String m, String p )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// Static method, so the receiver is null; the strings are the game object name,
				// the method name and its argument.
				_unitySendMessageMethod.invoke( null, go, m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without the Unity method the message is only logged.
			Log.i( "Prime31", "UnitySendMessage: " + go + ", " + m + ", " + p );
		}
	}


	public void init( final String appId, final boolean enableTestMode )
	{
		// Setup runs on the activity's UI thread, and this call returns before it runs.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( enableTestMode )
					EvsaVio.initializeInTestMode( getActivity(), appId );
				else
					EvsaVio.initialize( getActivity(), appId );
				
				// Test mode also turns on debug output.
				if( enableTestMode )
					EvsaVio.enableDebug();
	
				// Both events go to the game object EvsaVioAndroidManager with an empty argument.
				EvsaVio.addListener( new PCListener()
				{
					public void onCurrencyUpdate()
					{
						UnitySendMessage( "EvsaVioAndroidManager", "onCurrentcyUpdate", "" );
					}
	
					public void onConnectionFailure()
					{
						UnitySendMessage( "EvsaVioAndroidManager", "onConnectionFailure", "" );
					}
				});
			}
		});
	}


	public void displayTokenCounter( final int leftMargin, final int topMargin )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				EvsaVio.displayTokenCounter( getActivity(), leftMargin, topMargin );
			}
		});
	}

	
	public void removeTokenCounter()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				EvsaVio.removeTokenCounter( getActivity() );
			}
		});
	}
	
	
	/**
	 * Unlike the view calls, this and the two queries below run on the caller's thread.
	 */
	public void useTokens( int tokens )
	{
		EvsaVio.useTokens( tokens );
	}
	
	
	public int getTokenCount()
	{
		return EvsaVio.getTokenCount();
	}
	
	
	public void purchaseTokens()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				EvsaVio.purchaseTokens( getActivity() );
			}
		});
	}


	public boolean isUnlocked()
	{
		return EvsaVio.isUnlocked();
	}

}
