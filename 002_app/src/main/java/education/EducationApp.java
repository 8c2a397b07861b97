/*
 * Contract each education handler fulfills: handle text, report or stop playback, store package
 * and category.
 */
package education;

abstract public class EducationApp {

    abstract public boolean handleText(String text);

    abstract public boolean isPlaying();

    abstract public void stop();

    abstract public void setCategory(String category);
    abstract public void setPackageName(String packageName);

}
