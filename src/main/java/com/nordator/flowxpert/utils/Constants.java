package com.nordator.flowxpert.utils;

public interface Constants {

	// global debugging/development variables
	boolean DEBUG_MODE = false;
	boolean ALWAYS_REGISTERED = false;
	boolean SEND_CRASH_REPORTS = true;
	/**
	 * Delay in milliseconds used for debugging and development.
	 */
	int DEBUG_THREAD_SLEEP_MS = 1;
	String FLOWXPERT_EMAIL = "contact@mail.example";

	// progress animations
	int PROGRESS_DELAY_MS = 150;
	int PROGRESS_ANIM_SPEED_MS = 250;

	String PACKAGE_NAME = "com.nordator.flowxpert";

	// test xml
	String TEST_XML_PATH = "file:///android_asset/FunctionTests.xml";
	
	int ADD_NEW_NEWS_ITEMS = 0;
	/**
	 * The registration and licence server; it runs on this machine (stubs/registration-server).
	 */
	String REGISTRATION_SERVER_URL = "http://localhost:8765/";
	String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.nordator.flowxpert";

	// our unit types
	int UNIT_UNDEFINED = 0;
	/**
	 * Unit system codes; 0 means no system is chosen.
	 */
	int UNIT_METRIC = 1;
	int UNIT_CUSTOMARY = 2;
	
	// request codes
	int REQUEST_CODE_EDIT_VALUE = 1000;
	/**
	 * Request codes must stay distinct so activity results can be told apart.
	 */
	int REQUEST_CODE_EDIT_COMPOSITION = 1001;
	int REQUEST_CODE_LOAD_COMPONENT = 1002;
	int REQUEST_CODE_SHOW_GRAPH = 1003;

    // tags for bundle extras
    String EDIT_VALUE_VALUE = "edit_value_value";
    /**
     * Bundle keys must match exactly between the code that sends an edit and the code that
     * receives it.
     */
    String EDIT_VALUE_UNITID = "edit_value_unit";
    String EDIT_VALUE_DISPLAYUNITID = "edit_display_unit";
    String EDIT_VALUE_CONTEXT = "edit_value_context";
    String EDIT_VALUE_GO_TO_PREV = "edit_value_goto_prev";
    String EDIT_VALUE_GO_TO_NEXT = "edit_value_goto_next";

    String EDIT_COMPOSITION_DATA = "edit_comp_data";
    String EDIT_COMPOSITION_CONTEXT = "edit_comp_ctx";

	// UI Flag
	boolean USE_PAGER_EFFECT = false;
	
	// auto hide delay for UNDO overlay
	int AUTO_HIDE_DELAY_UNDO_MS = 2000;

}
