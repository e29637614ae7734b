/*
 * Drives the composition editor through Robolectric, reaching it from the gas density function's
 * "Gas composition" input. The tests check four things: an edit turns the loaded composition into
 * an unnamed copy, the save and rename prompts handle empty and taken names, the
 * saved-compositions list adds, deletes with undo and loads, and a large landscape screen edits in
 * the detail pane. The helpers row, dialog and press find a laid-out list row by its text, look up
 * a dialog fragment by tag after settling the main looper, and click a dialog button and then
 * settle. openEditor keeps the editor's start request in mEditRequest so that a test can later
 * hand the editor's result back to the function screen.
 */
package com.nordator.flowxpert.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nordator.flowxpert.AppHost;
import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.io.managers.CompositionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

/**
 * The gas composition of a function input: the composition editor, save, rename and overwrite,
 * and the list of saved compositions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp") // a tall phone, so that every row is laid out
public class CompositionsTest {

    /**
     * Only the children the ListView has laid out are scanned, so a row scrolled off screen is
     * never found; the tall-phone qualifier keeps every row laid out. The first child whose texts
     * contain the string wins, and when none matches the failure message carries the whole list's
     * text.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown in " + AppHost.texts(list));
    }

    /**
     * Settling comes first so that a dialog shown by the previous click is committed before the
     * lookup by tag; the result is null when no fragment with that tag is attached.
     */
    private static DialogFragment dialog(Activity activity, String tag) {
        AppHost.settle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The cast to AlertDialog gives access to getButton with BUTTON_POSITIVE or BUTTON_NEUTRAL.
     * Settling afterwards lets the click's follow-up work, such as a new prompt or a stored
     * record, finish before the caller asserts.
     */
    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.settle();
    }

    /**
     * Written by openEditor and read by the first test, which passes the same request intent to
     * receiveResult so that the function screen matches the result to the request it made.
     */
    private ShadowActivity.IntentForResult mEditRequest;

    /** Opens the composition editor from the function's composition input. */
    private Activity[] openEditor() throws Exception {
        // Clicking the composition row makes the function screen start the editor for a result.
        // Robolectric only records that start, so the intent is taken from the shadow, its target
        // is checked, and the editor is started by hand.
        Activity function = AppHost.openFunction("Gas density");
        row((ListView) function.findViewById(R.id.function_list), "Gas composition").performClick();
        AppHost.settle();
        mEditRequest = shadowOf(function).getNextStartedActivityForResult();
        assertEquals(EditCompositionActivity.class.getName(), mEditRequest.intent.getComponent().getClassName());
        // Index 0 is the function screen and index 1 the editor.
        return new Activity[] {function, AppHost.startActivity(mEditRequest.intent)};
    }

    /**
     * Reads only the detail container, so texts in the action bar or in open dialogs are left out.
     */
    private static List<String> shown(Activity editor) {
        AppHost.settle();
        return AppHost.texts(editor.findViewById(R.id.detail_container));
    }

    /**
     * The typed value is a percentage: "10" for ethane is stored as the fraction 0.10, as the
     * overwrite test reads back.
     */
    private static void editComponent(Activity editor, String symbol, String percent) {
        row((ListView) editor.findViewById(R.id.edit_compositions_list), symbol).performClick();
        DialogFragment edit = dialog(editor, "EditValueDialogFragment");
        ((EditText) edit.getDialog().findViewById(R.id.value_field)).setText(percent);
        press(edit, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Save and rename both open a prompt under the same tag, so this helper serves both menu
     * items. It types the name into the prompt and confirms it.
     */
    private static void name(Activity editor, int menuItem, String name) {
        shadowOf(editor).clickMenuItem(menuItem); // EditCompositionFragment handles it
        DialogFragment prompt = dialog(editor, "RenameCompositionDialogListener");
        ((EditText) prompt.getDialog().findViewById(R.id.dialog_rename_value)).setText(name);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void editedCompositionBecomesAnUnnamedCopyAndTheFunctionRecalculates() throws Exception {
        Activity[] screens = openEditor();
        Activity editor = screens[1];
        // The loaded composition is named "Default" and is pure methane, so the total reads
        // 100.0000.
        assertTrue(shown(editor).toString(), shown(editor).containsAll(List.of("Default", "Methane (C1)", "100.0000")));

        // Adding 10% ethane to 100% methane gives a shown total of 110.0000, which is not scaled
        // back to 100. The edited composition also drops its name and becomes "Unnamed
        // Composition".
        editComponent(editor, "Ethane (C2)", "10");
        assertTrue(shown(editor).toString(), shown(editor).containsAll(List.of("Unnamed Composition", "110.0000")));

        editor.onBackPressed();
        // Back sets the editor's result. receiveResult then delivers that result to the function
        // screen with the original request intent, as if the editor had returned on its own.
        shadowOf(screens[0]).receiveResult(mEditRequest.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        AppHost.idleUntil(() -> AppHost.texts(screens[0].findViewById(R.id.function_list)).contains("Unnamed Composition"));
        // The input row summarises each component by symbol and percent, here C1 100% and C2 10%.
        assertTrue(AppHost.texts(screens[0].findViewById(R.id.function_list)).contains("C1 100%, C2 10%"));
    }

    @Test
    public void saveRenameToATakenNameAndOverwrite() throws Exception {
        Activity editor = openEditor()[1];
        editComponent(editor, "Ethane (C2)", "10");
        // the keyboard's done action saves nothing while the name is empty
        shadowOf(editor).clickMenuItem(R.id.save_composition);
        // The done action is fired straight on the empty name field. Checking the empty name
        // afterwards confirms that nothing was stored under "".
        DialogFragment empty = dialog(editor, "RenameCompositionDialogListener");
        ((EditText) empty.getDialog().findViewById(R.id.dialog_rename_value)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.settle();
        assertNull(CompositionsManager.get().loadCompositionForName(""));
        // The prompt stays open after the ignored done action, so it is dismissed here; name then
        // opens a fresh prompt.
        empty.dismiss();
        name(editor, R.id.save_composition, "Field A");
        assertNotNull(CompositionsManager.get().loadCompositionForName("Field A"));
        assertTrue(shown(editor).contains("Field A"));

        // a name that another composition has asks again for a new name
        name(editor, R.id.rename_composition, "Biogas");
        // Biogas is already a stored name, so the rename is refused and a new prompt appears under
        // the same tag, hinting the current name "Field A".
        DialogFragment again = dialog(editor, "RenameCompositionDialogListener");
        assertNotNull(again.getDialog().findViewById(R.id.dialog_rename_value));
        assertEquals("Field A", ((EditText) again.getDialog().findViewById(R.id.dialog_rename_value)).getHint().toString());
        again.dismiss();

        // save as a taken name asks to overwrite it, and the values are stored under that name
        editComponent(editor, "Propane (C3)", "5");
        name(editor, R.id.save_composition, "Groningen Gas");
        // Saving under "Groningen Gas", a name that is already taken, shows an overwrite question
        // under the same tag; its positive button replaces the stored values.
        press(dialog(editor, "RenameCompositionDialogListener"), AlertDialog.BUTTON_POSITIVE);
        FXCompositionData groningen = CompositionsManager.get().loadCompositionForName("Groningen Gas");
        // Both edits survive the overwrite as fractions of one: propane 5% becomes 0.05 at
        // component 2, and ethane 10% becomes 0.10 at component 1.
        assertEquals(0.05, groningen.getComponent(2).getValue(), 1e-9);
        assertEquals(0.10, groningen.getComponent(1).getValue(), 1e-9);
    }

    @Test
    public void savedCompositionsAreAddedDeletedWithUndoAndLoaded() throws Exception {
        Activity editor = openEditor()[1];
        shadowOf(editor).clickMenuItem(R.id.edit_compositions);
        // The list screen is started for a result from the editor's menu. Building it from the
        // captured intent keeps that intent's extras, and setup runs it through create, start and
        // resume.
        ActivityController<CompositionsActivity> manage = Robolectric.buildActivity(CompositionsActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup();
        ListView list = (ListView) manage.get().findViewById(R.id.compositions_list);
        // The list starts with three rows.
        AppHost.idleUntil(() -> list.getChildCount() == 3);

        // each new one is listed
        assertTrue(shadowOf(manage.get()).clickMenuItem(R.id.add_new_composition));
        // The test polls the adapter count rather than the laid-out children, since new rows may
        // not be laid out yet. Each add stores a composition right away under a default name: the
        // second one gets the suffix " 2".
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 4);
        assertTrue(shadowOf(manage.get()).clickMenuItem(R.id.add_new_composition));
        AppHost.idleUntil(() -> list.getAdapter().getCount() == 5);
        assertNotNull(CompositionsManager.get().loadCompositionForName("New Gas Composition"));
        assertNotNull(CompositionsManager.get().loadCompositionForName("New Gas Composition 2"));
        AppHost.settle();

        // Delete removes Biogas from the adapter at once (5 to 4) and shows an undo popup; undo
        // puts the row back (4 to 5).
        row(list, "Biogas").findViewById(R.id.single_composition_delete).performClick();
        AppHost.settle();
        assertEquals(4, list.getAdapter().getCount());
        PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        undo.getContentView().findViewById(R.id.undo).performClick();
        AppHost.settle();
        assertEquals(5, list.getAdapter().getCount());

        row(list, "Biogas").findViewById(R.id.single_composition_delete).performClick();
        // Idling three seconds lets the undo popup time out, and stopping the screen follows. The
        // test then polls the store until Biogas no longer loads, so the removal from storage is
        // only checked after both steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the undo popup hides
        manage.pause().stop();
        AppHost.idleUntil(() -> CompositionsManager.get().loadCompositionForName("Biogas") == null);
        // the deletion's progress is faded out again
        AppHost.idleUntil(() -> manage.get().findViewById(R.id.progress).getAnimation() != null);

        // loading: a saved composition picked from the list goes back to the editor
        shadowOf(editor).clickMenuItem(R.id.load_composition);
        // The load screen is another start for a result. Picking a row finishes it with the chosen
        // composition parcelled under "arg_compositions_comp".
        Activity load = AppHost.startActivity(shadowOf(editor).getNextStartedActivityForResult().intent);
        ListView choices = (ListView) load.findViewById(R.id.compositions_list);
        AppHost.idleUntil(() -> choices.getChildCount() > 0);
        // getPositionForView turns the found row into its adapter position, which performItemClick
        // needs.
        shadowOf(choices).performItemClick(choices.getPositionForView(row(choices, "North Sea Gas")));
        assertTrue(load.isFinishing());
        FXCompositionData picked = shadowOf(load).getResultIntent().getParcelableExtra("arg_compositions_comp");
        assertEquals("North Sea Gas", picked.getName());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenEditsTheCompositionInTheDetailPaneAndBackReturnsIt() throws Exception {
        // With the large-land qualifier the list and the detail pane share one activity. The
        // composition editor then opens as a fragment in the detail container, and its dialogs are
        // looked up on the master activity.
        Activity master = AppHost.startApp();
        ListView categories = (ListView) master.findViewById(android.R.id.list);
        shadowOf(categories).performItemClick(0); // Density
        AppHost.settle();
        ListView functions = (ListView) master.findViewById(android.R.id.list);
        shadowOf(functions).performItemClick(0); // Gas density
        AppHost.idleUntil(() -> AppHost.texts(master.findViewById(R.id.detail_container)).contains("Gas composition"));
        row((ListView) master.findViewById(R.id.function_input_list), "Gas composition").performClick();
        AppHost.settle();
        assertTrue(master.getFragmentManager().findFragmentById(R.id.detail_container)
                instanceof com.nordator.flowxpert.ui.fragments.EditCompositionFragment);

        editComponent(master, "Ethane (C2)", "10");
        // Back pops the editor fragment, and the function's inputs return to the detail pane
        // showing the edited, now unnamed composition.
        master.onBackPressed();
        AppHost.idleUntil(() -> AppHost.texts(master.findViewById(R.id.detail_container)).contains("Unnamed Composition"));
    }
}
