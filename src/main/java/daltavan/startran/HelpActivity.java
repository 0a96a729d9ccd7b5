package daltavan.startran;

/**
 * The help screen: the onboarding slides again.
 */
public class HelpActivity extends OnBoardActivity {
}
