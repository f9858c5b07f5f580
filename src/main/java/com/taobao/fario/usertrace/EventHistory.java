/*
 * Turns user events into short text lines and keeps the latest of them in one shared History
 * object. The constructor sets a 50-entry list and a 1024-character text limit; commitEvent adds
 * one line per recognized event ID, and getHistory joins the stored lines with commas.
 */
package com.taobao.fario.usertrace;

public class EventHistory extends History {
    private static final int MAX_TEXT_SIZE = 1024;
    private final String SEP = ",";
    private final int AMOUNT = 50;
    private static EventHistory instance;
    private static final Object sStaticLock = new Object();

    private EventHistory() {
        this.setMaxTextSize(MAX_TEXT_SIZE);
        this.setListSize(AMOUNT);
    }

    public static EventHistory getInstance() {
        synchronized (sStaticLock) {
            if (instance == null) {
                instance = new EventHistory();
            }
            return instance;
        }
    }

    public void destroyInstance() {
        // Dropping the static reference makes the next getInstance build a new, empty history;
        // code still holding the old object keeps using it.
        instance = null;
    }

    /**
     * Only these four event IDs produce text; any other leaves action empty, and addAction
     * drops empty strings.
     */
    void commitEvent(String aPageName, int aEventID, String aArg1, String aArg2, String aArg3, String... aArgs) {
        String action = "";
        switch (aEventID) {
            case EventID.SYS_BACKGROUND:
                action = "ToBackground";
                break;
            case EventID.PAGE_ENTER:
                action = "EnterPage:" + aPageName;
                break;
            case EventID.PAGE_CTL_CLICKED:
                // Click lines use aArg1 only, e.g. aArg1 "buy" gives "-:buy".
                action = "-:" + aArg1;
                break;
            case EventID.PAGE_CTL_ITEM_SELECTED:
                // aArg3 is printed as the index, e.g. aArg1 "list" and aArg3 "2" give
                // "Selected:list index:2".
                action = "Selected:" + aArg1 + " " + "index:" + aArg3;
                break;
            default:
                break;
        }

        this.addAction(action);
    }

    String getHistory() {
        // AMOUNT equals the list size, so the stored count never exceeds it and History always
        // takes its branch that joins every entry.
        return this.getHistory(this.AMOUNT, this.SEP);
    }
}
