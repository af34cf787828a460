/*
 * Tracks the selected section and the one selected just before it, with both starting at 0.
 */
package esa.sentinel.ui.models;

public class SelectedSection {
    private int previousSection;
    private int currentSection;

    public SelectedSection()
    {
        previousSection = 0;
        currentSection = 0;
    }

    public int getCurrentSection() {
        return currentSection;
    }

    public int getPreviousSection() {
        return previousSection;
    }

    /**
     * Moves the old current value into previous before storing the new one. For example, setting 2
     * then 5 gives previous 2 and current 5, and setting the same value twice makes the two equal.
     */
    public void setCurrentSection(int currentSection) {
        this.previousSection = this.currentSection;
        this.currentSection = currentSection;
    }
}
