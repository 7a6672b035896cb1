/*
 * Keeps one shared instance holding three stores: action objects cached by key, lists of tool
 * objects grouped by action key, and an ordered list of favourite tool keys. Actions come from
 * getAction, which builds and caches an instance on first request, or from setAction, which
 * registers one without overwriting. Every change to the favourites list is written back as a
 * comma-separated string through XPDisplayPrefsUtils and then synced and flushed to the user
 * preferences. loadMyToolKeys rebuilds the list from that stored string, or from the "mytools"
 * property when the string is empty.
 */
package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;

public class ToolManager {

	/**
	 * Declared as HashMap but built as a LinkedHashMap, so iterating getActions() follows
	 * insertion order.
	 */
	private HashMap<String, Object> actionCache = new LinkedHashMap<String, Object>();

	private HashMap<String, ArrayList<Object>> allControls = new HashMap<String, ArrayList<Object>>();

	private List<String> favoriteTools = new LinkedList<String>();
	
	public final int ADD_TOOL_FROM_MOUSE_RIGHT_MENU = 2;
	public final int ADD_TOOL_FROM_MYTOOL_SETTINGS = 1;
	public static final int MY_TOOL_MAX_LIMIT = 18;

	private static ToolManager tools = null;

	private ToolManager() {
	}

	/**
	 * Created on the first call; every later call returns that same object.
	 */
	public static ToolManager getInstance() {
		if (tools == null) {
			tools = new ToolManager();
		}
		return tools;
	}

	public HashMap<String, Object> getActions() {
		return this.actionCache;
		
	}

	/**
	 * Keys are trimmed before lookup, so " a " and "a" share one entry. On a miss the class that
	 * CvUtils.getClass resolves for the key is created with its no-argument constructor and
	 * cached; any failure prints the trace and returns null, and nothing is cached.
	 */
	public Object getAction(String actionKey) {
		
		if (actionKey == null || actionKey.equals("")) {
			return null;
		}
		
		if (actionCache.containsKey(actionKey.trim())) {
			
			return actionCache.get(actionKey.trim());
		}

		try {

			Object action = CvUtils.getClass(actionKey.trim()).newInstance();
			actionCache.put(actionKey.trim(), action);
			return action;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setTools(String actionKey, ArrayList<Object> tools) {
		allControls.put(actionKey, tools);

	}

	/**
	 * Appends to the key's list, creating a one-element list the first time the key is seen.
	 */
	public void setTool(String actionKey, Object tool) {
		ArrayList<Object> toolList = allControls.get(actionKey);
		

		if (toolList == null) {
			ArrayList<Object> tools = new ArrayList<Object>();
			tools.add(tool);
			allControls.put(actionKey, tools);
		} else {
			toolList.add(tool);
		}

	}

	public ArrayList<Object> getTool(String actionKey) {
		return allControls.get(actionKey);
	}

	public HashMap<String, ArrayList<Object>> getAllToolsMaps() {
		return allControls;
	}

	public List<String> getFavoriteToolKeys() {
		return favoriteTools;
	}

	/**
	 * Stores the caller's list itself, so later changes to it, including clear(), act on that same
	 * list.
	 */
	public void setFavoriteToolKeys(List<String> favToolsKeys) {
		try {
			
				
			favoriteTools = favToolsKeys;
			saveMyToolsUserPreferences();
		} catch (Exception e) {
			System.err.println("ToolManager.setFavoriteTools() :"
					+ e.getMessage());
		}
	}

	/**
	 * A duplicate key returns false and writes nothing.
	 */
	public boolean setFavoriteToolKey(String favoriteTool) {
		boolean success=false;// if tool is added successfully returns true otherwise false;
		if (!favoriteTools.contains(favoriteTool)) {
			success= favoriteTools.add(favoriteTool);
			
			if(success)
			{
				saveMyToolsUserPreferences();
			}
		}
		
		return success;
	}

	public boolean removeFavoriteToolKey(String favoriteTool) {
		boolean sucess=false;
		try {
			sucess = favoriteTools.remove(favoriteTool);
			
			if(sucess)
			{
				saveMyToolsUserPreferences();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("ToolManager.removeFavoriteTool() :");
		}
		
		return sucess;
	}

	public void setAction(String actionKey, Object action) {
		

		// Refuses a null or empty key, a null action, and any key already mapped, so an existing
		// action is never replaced.
		if (actionKey == null || actionKey.equals("") || action == null ||actionCache.get(actionKey.trim())!=null) {
			
			System.err.println("@@@@@ actionKey already available ");
			return;
		}

		actionCache.put(actionKey.trim(), action);

	}
	
	
	/**
	 * Load the myToolsKeys of user from user preferences.
	 */
	public void loadMyToolKeys(){
		String myTools = XPDisplayPrefsUtils.getSystemMyTools();
		// Returns early when the stored string and the list already hold the same keys.
		if(!isFavoriteToolKeysChanged()) return ;
		
		favoriteTools = new LinkedList<String>();
		if(!myTools.equals("")){
			String[] toolArray = myTools.split(",");
			for(String tool : toolArray)
				favoriteTools.add(tool);
		}
		//LoadMyTools key from CSE config is last preference 
		else if(favoriteTools == null || favoriteTools.size() <= 0){
			Object mytools_obj = CvPropertiesManager.getProperty("mytools");
			if(mytools_obj == null) return;
			
			String mytools_str = mytools_obj.toString();
			if(mytools_str != null && !mytools_str.equals("")){			
				String[] toolArray = mytools_str.split(",");
				for(String tool : toolArray)
					favoriteTools.add(tool);
				
				saveMyToolsUserPreferences();
			}
		}
	}
		
	/**
	 * Save current myTool settings to user preferences.
	 */
	private void saveMyToolsUserPreferences(){
		// Joins with commas and no trailing comma: [a, b] becomes "a,b", and an empty list becomes
		// "".
		StringBuilder tools = new StringBuilder();
		int toolCount = favoriteTools.size();
		for(int i = 0; i < toolCount; i++)
		{
			tools.append(favoriteTools.get(i));
			if((i+1) < toolCount)
				tools.append(",");
		}
		
		XPDisplayPrefsUtils.saveMyTools(tools.toString());
		//Force to write into physical store. If exception occurs then handle it for reload the settings
	    try {
			CvPropertiesManager.getUserPreferences().sync();	
			CvPropertiesManager.getUserPreferences().flush();
	    } catch (BackingStoreException e1) {
			e1.printStackTrace();
	    }
		
	}
	
	
	/**
	 * The property value, defaulting to "18", must parse as an int or parseInt throws.
	 */
	public int getMyToolLimit(){
		String mytoolMaxLimit = Integer.valueOf(MY_TOOL_MAX_LIMIT).toString();
		mytoolMaxLimit = CvPropertiesManager.getProperty("mytool.max_limit",mytoolMaxLimit);
		return Integer.parseInt(mytoolMaxLimit);
	}
	
	/**
	 * Method will check whether FavoriteToolKeys have been changed or not.
	 * @return present state of tools
	 */
	public boolean isFavoriteToolKeysChanged(){
		String myTools = XPDisplayPrefsUtils.getSystemMyTools();
		if(myTools == null && favoriteTools == null) return true;
		if((myTools != null && favoriteTools == null) ||
		   (myTools == null && favoriteTools != null)) return true;
		
		for(String str : favoriteTools){
			if(!myTools.contains(str))
				return true;
		}
		
		String[] toolArray = myTools.split(",");
		for(String tool : toolArray){
			if(!favoriteTools.contains(tool))
				return true;
		}
		
		return false;
	}
	
	public void clear(){
		this.actionCache.clear();
		this.allControls.clear();
		this.favoriteTools.clear();
	}
	

}
