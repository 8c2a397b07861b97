package translation;

/**
 * A sentence and its translation.
 */
public class TranslationResult {
    public String original;
    public String translated;
}
