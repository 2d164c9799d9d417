/*
 * Drives the account screens of the app under Robolectric against the test server held by Flow:
 * the first-run intro, sign-up and forgotten password. The static helpers content and waitShown
 * find the page fragment tagged "newcontent" and wait until it is a given class, and waitToast
 * waits for a toast whose text comes from a string resource. The private helpers toSignUpPwd and
 * toFindPwdVerify walk from the login screen to the form a test checks, so each test starts there.
 * Server state is read through flow.server and, in idCard, by reflection on its store.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.VideoView;

import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.guide.WelcomePage;
import com.valderix.fro.login.AgreenFragment;
import com.valderix.fro.login.FindPwdVerify;
import com.valderix.fro.login.LoginMain;
import com.valderix.fro.login.SignUpPwd;
import com.valderix.fro.login.SignUpToCourier;
import com.valderix.fro.setPage.setModifyPwd.ResetLoginPwdPage;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A2 first-run intro, A4 sign up, A5 forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The number used by every sign-up and reset test; it can be reused because each test gets its
     * own Flow.
     */
    private static final String PHONE = "13800000002";
    /**
     * JUnit builds a new test instance per test method, so each test runs with a fresh Flow that
     * tearDown stops.
     */
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        // Methods marked @After run even when the test failed, so the Flow is stopped after every
        // test.
        flow.stop();
    }

    /**
     * Container activities hold the current page under the tag "newcontent"; findFragmentByTag
     * returns null when nothing has that tag, and the cast assumes the activity is a
     * FragmentActivity.
     */
    static Fragment content(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("newcontent");
    }

    static void waitShown(Activity a, Class<?> page) throws Exception {
        // isInstance is false for null, so the wait keeps going until the page has been added, not
        // just until the activity exists.
        Ui.waitFor(() -> page.isInstance(content(a)));
    }

    static void waitToast(int resId) throws Exception {
        // The expected text is taken once from the resource and compared on each poll; calling
        // equals on it also copes with a null last toast.
        String text = RuntimeEnvironment.getApplication().getString(resId);
        Ui.waitFor(() -> text.equals(Flow.lastToast()));
    }

    /** A2: four pages, each a title and its own looping video; start on the last page opens login. */
    @Test
    public void introShowsFourPagesAndStartOpensLogin() throws Exception {
        // Opens the intro directly: the container reads the page class from the "contentFragment"
        // extra, given by its full name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivityContainer.class);
        intent.putExtra("contentFragment", "com.valderix.fro.guide.WelcomePage");
        Activity intro = Robolectric.buildActivity(ModalActivityContainer.class, intent).setup().get();
        waitShown(intro, WelcomePage.class);
        ViewPager pager = intro.findViewById(R.id.new_welcome_viewpager);
        VideoView video = intro.findViewById(R.id.new_welcome_video);
        int[] titles = {R.string.welcome_title_1, R.string.welcome_title_2, R.string.welcome_title_3, R.string.welcome_title_4};
        int[] videos = {R.raw.welcome1, R.raw.welcome2, R.raw.welcome3, R.raw.welcome4};
        assertEquals(4, pager.getAdapter().getCount());
        Map<String, View> starts = new java.util.HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Passing false skips the scroll animation, so the current item changes at once.
            pager.setCurrentItem(i, false);
            Ui.waitFor(() -> true);
            // A single VideoView serves every page, so its path must follow the index: page 2, for
            // example, expects the raw resource welcome3.
            assertEquals("android.resource://com.valderix.fro/" + videos[i], shadowOf(video).getVideoPath());
            // Only pages the pager keeps as children are visited here, so the loop over every
            // index is what gathers all pages into the map, keyed by title text.
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                starts.put(((TextView) page.findViewById(R.id.new_wecome_title)).getText().toString(), page.findViewById(R.id.new_welcome_start));
            }
        }
        // Four keys means the four pages have four different titles.
        assertEquals(4, starts.size());
        // A plain MediaPlayer is handed to the video's prepared listener, which must turn looping
        // on.
        android.media.MediaPlayer player = new android.media.MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        for (int i = 0; i < 4; i++)
            assertEquals(i == 3, starts.get(intro.getString(titles[i])).getVisibility() == View.VISIBLE);
        starts.get(intro.getString(titles[3])).performClick();
        // Start opens a new activity; it must show the login page and the first-run flag must then
        // be stored.
        Activity login = Flow.next(intro);
        waitShown(login, LoginMain.class);
        assertTrue(PrefStore.isInitialized());
    }

    /** Sign-up up to the password page: SMS code asked for, typed and checked. */
    private Activity toSignUpPwd(String phone) throws Exception {
        // Begins at the login screen; the SMS code is read back from the test server, and the wait
        // needs both a code issued for this phone and the next button enabled before the code is
        // typed.
        Activity a = flow.loginScreen();
        Flow.click(a, R.id.loginMain_navi_signUpBtn);
        Ui.waitFor(() -> a.findViewById(R.id.signUpMain_account_numberEditTv) != null);
        Flow.type(a, R.id.signUpMain_account_numberEditTv, phone);
        Flow.click(a, R.id.signUpMain_veriCode_getBtn);
        Ui.waitFor(() -> flow.server.lastSmsCode(phone) != null && a.findViewById(R.id.signUpMain_signUp_nextBtn).isEnabled());
        Flow.type(a, R.id.signUpMain_account_veriCodeEditTv, flow.server.lastSmsCode(phone));
        Flow.click(a, R.id.signUpMain_signUp_nextBtn);
        waitShown(a, SignUpPwd.class);
        return a;
    }

    private static void fillPasswords(Activity a, String pwd, String confirm, String invite) {
        // Fills both password fields and the invite code; an empty invite string means no code is
        // given, and signUpChecks calls this again on the same page with new values.
        Flow.type(a, R.id.signUpPwd_setPwd_EditTv1, pwd);
        Flow.type(a, R.id.signUpPwd_setPwd_EditTv2, confirm);
        Flow.type(a, R.id.signUp_pwdMain_codeEditTv, invite);
    }

    /** A4: phone and SMS code, terms read and ticked, password set: the account exists and is logged in. */
    @Test
    public void signUpCreatesAccountAndOffersCourier() throws Exception {
        Activity a = toSignUpPwd(PHONE);
        // The terms link opens another activity; after checking it shows AgreenFragment the test
        // carries on in a, the sign-up activity.
        Flow.click(a, R.id.signUp_pwdMain_aboutLawTv);
        Activity terms = Flow.next(a);
        waitShown(terms, AgreenFragment.class);
        // Ticks the terms-read box, without which OK is not clickable.
        Flow.click(a, R.id.signUp_pwdMain_readView);
        fillPasswords(a, "password9", "password9", "");
        Flow.click(a, R.id.signUp_pwdMain_okBtn);
        Activity offer = Flow.next(a);
        waitShown(offer, SignUpToCourier.class);
        // The session must now hold a user whose mobile is the number that signed up.
        assertEquals(PHONE, SessionUtil.getInstance().getLoginUserInfo().iUserMobile);
        // Declining the courier offer must lead to the root activity, and the server's call log
        // must show completeregistration.
        Flow.click(offer, R.id.signUp_toCourier_cancelBtn);
        assertTrue(Flow.next(offer) instanceof RootContainerActivity);
        assertTrue(flow.server.calls().contains("completeregistration"));
    }

    /** A4 checks: OK works only with the terms ticked; passwords must match; a bad invite code is refused. */
    @Test
    public void signUpChecks() throws Exception {
        Activity a = toSignUpPwd(PHONE);
        View ok = a.findViewById(R.id.signUp_pwdMain_okBtn);
        // OK starts out not clickable and becomes clickable only once the terms box is ticked.
        assertFalse(ok.isClickable());
        Flow.click(a, R.id.signUp_pwdMain_readView);
        assertTrue(ok.isClickable());

        // Different passwords are refused with a toast first.
        fillPasswords(a, "password9", "password8", "");
        Flow.click(a, R.id.signUp_pwdMain_okBtn);
        waitToast(R.string.error_invalid_pwd2);

        // Matching passwords with an invite code the server does not know: refused with its own
        // toast and nobody is logged in.
        fillPasswords(a, "password9", "password9", "FRONOSUCHCODE");
        Flow.click(a, R.id.signUp_pwdMain_okBtn);
        waitToast(R.string.invite_userCode_error);
        assertFalse(SessionUtil.getInstance().isLoggedIn());
    }

    /** A4: the keyboard's Go on the invite code with the terms not ticked submits nothing: the form stays open, no account. */
    @Test
    public void signUpGoNeedsTerms() throws Exception {
        Activity a = toSignUpPwd(PHONE);
        fillPasswords(a, "password9", "password9", "");
        TextView invite = a.findViewById(R.id.signUp_pwdMain_codeEditTv);
        // Fires Go directly on the invite field, bypassing the OK button whose clickability
        // depends on the terms tick.
        invite.onEditorAction(EditorInfo.IME_ACTION_GO);
        Ui.waitFor(() -> true);
        assertTrue("the form was locked for a registration", invite.isEnabled());
        // The sign-up page must still be shown and the server must have had no
        // completeregistration call.
        assertTrue(content(a) instanceof SignUpPwd);
        assertFalse(flow.server.calls().contains("completeregistration"));
        assertFalse(SessionUtil.getInstance().isLoggedIn());
    }

    /** Forgotten password up to the verify page. */
    private Activity toFindPwdVerify(String phone) throws Exception {
        Activity a = flow.loginScreen();
        // From login, opens forgotten password and waits for its phone field before typing;
        // confirming must lead to FindPwdVerify.
        Flow.click(a, R.id.loginMain_forgetPwd_goBtn);
        Ui.waitFor(() -> a.findViewById(R.id.findPwd_main_phoneNumEditTv) != null);
        Flow.type(a, R.id.findPwd_main_phoneNumEditTv, phone);
        Flow.click(a, R.id.findPwd_main_certainBtn);
        waitShown(a, FindPwdVerify.class);
        return a;
    }

    /** A5: a courier gives the SMS code and the ID number, sets a new password and logs in with it. */
    @Test
    public void forgottenPasswordResetsIt() throws Exception {
        // The user must exist and be a courier before the flow, since the verify page shows the ID
        // number field, asserted visible below.
        flow.server.addUser(PHONE, "password1", "Bob");
        flow.server.makeCourier(PHONE);
        Activity a = toFindPwdVerify(PHONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.findPwd_verifyMain_identityEditTv).getVisibility());
        // The ID number comes from the server's store and the SMS code from the server's record,
        // as the courier would know them.
        Flow.type(a, R.id.findPwd_verifyMain_identityEditTv, idCard(PHONE));
        Flow.type(a, R.id.findPwd_verifyMain_codeEditTv, flow.server.lastSmsCode(PHONE));
        Flow.click(a, R.id.findPwd_verifyMain_certainBtn);
        waitShown(a, ResetLoginPwdPage.class);
        Flow.type(a, R.id.resetPwd_setPwd_EditTv1, "newpassword");
        Flow.type(a, R.id.resetPwd_setPwd_EditTv2, "newpassword");
        Flow.click(a, R.id.resetPwd_setLoginPwd_okBtn);
        // After the reset the app returns to login, and signing in with the new password must
        // reach the root activity.
        Activity login = Flow.next(a);
        waitShown(login, LoginMain.class);
        Flow.signIn(login, PHONE, "newpassword");
        assertTrue(Flow.next(login) instanceof RootContainerActivity);
    }

    /** A5 check: a courier's ID number shorter than 6 is refused before anything is sent. */
    @Test
    public void forgottenPasswordNeedsSixIdCharacters() throws Exception {
        flow.server.addUser(PHONE, "password1", "Bob");
        flow.server.makeCourier(PHONE);
        Activity a = toFindPwdVerify(PHONE);
        // Five characters, one short of the minimum of six; the server must never receive
        // checkphoneverificationcode.
        Flow.type(a, R.id.findPwd_verifyMain_identityEditTv, "12345");
        Flow.type(a, R.id.findPwd_verifyMain_codeEditTv, flow.server.lastSmsCode(PHONE));
        Flow.click(a, R.id.findPwd_verifyMain_certainBtn);
        waitToast(R.string.invalid_identity_num);
        assertFalse(flow.server.calls().contains("checkphoneverificationcode"));
    }

    /** The ID number the backend holds for the courier (what the courier knows). */
    private String idCard(String phone) throws Exception {
        // Reads the private users map of the server's store by reflection; each user object must
        // have fields named phone and idCard. The first user with a matching phone gives the
        // answer, and an AssertionError is thrown when none matches.
        java.lang.reflect.Field users = flow.server.store.getClass().getDeclaredField("users");
        users.setAccessible(true);
        for (Object u : ((Map<?, ?>) users.get(flow.server.store)).values()) {
            java.lang.reflect.Field p = u.getClass().getDeclaredField("phone"), id = u.getClass().getDeclaredField("idCard");
            p.setAccessible(true);
            id.setAccessible(true);
            if (phone.equals(p.get(u))) return (String) id.get(u);
        }
        throw new AssertionError("no user " + phone);
    }
}
