package rate.prompt;

/**
 * Holds one public integer constant, resId, for the prompt package.
 */
public final class PromptResIds {
    public static final int resId = 2131689636;
}
