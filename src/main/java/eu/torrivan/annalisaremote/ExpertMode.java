package eu.torrivan.annalisaremote;

/* Interface to notify listeners of changes in "expert mode" */

public interface ExpertMode {
    /**
     * Called with the new expert-mode state.
     */
    public void expertModeChanged(boolean expertMode);
}
