/*
 * Checks that SCLConcernStorage keeps the concerns on disk through every kind of change. The tests
 * add concerns from an inspection, take concern ids from an inspection response, let a checklist
 * update drop the concerns of removed questions, and apply a clear list. After each change a new
 * storage object on the same file is loaded, so the checks see what is on disk rather than what is
 * in memory. Concerns are looked up by question id throughout.
 */
package de.seldelia.infoman.scl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The active concerns the unit keeps (./scl/activeConcerns): an inspection adds them, the backend's inspection
 * response gives them their ids, a checklist update clears those of removed questions, a clear list removes them;
 * each change is on disk.
 */
public class SCLConcernStorageTest {

    @Test
    public void inspectionConcernsAreStoredAndKeepTheirIds() throws Exception {
        File file = new File(Files.createTempDirectory("scl").toFile(), "activeConcerns");
        SCLConcernStorage storage = new SCLConcernStorage(file);
        // update with a list writes the file itself; no separate save is called before the reload.
        storage.update(Arrays.asList(new SCLConcern[] { concern(101, 1012, 1, true), concern(102, 1023, 2, false) }));

        SCLConcernStorage reloaded = new SCLConcernStorage(file);
        reloaded.load();
        assertEquals(2, reloaded.getAllConcerns().size());
        assertEquals(1023, reloaded.getConcern(102).getSclResponseId());
        assertEquals(2, reloaded.getConcern(102).getConcernLevel());
        assertFalse(reloaded.getConcern(102).isUsable());

        // the backend answers with the ids of the concerns
        SCLInspectionResponse response = new SCLInspectionResponse();
        response.addConcernResponse(concernResponse(5001, 101));
        response.addConcernResponse(concernResponse(5002, 102));
        // Question 999 has no concern, so this entry is skipped and no concern is created for it.
        response.addConcernResponse(concernResponse(5003, 999));    // cleared meanwhile: no concern
        // Each response's id is set on the concern with the same question id, and the result is
        // written to the file.
        reloaded.update(response);
        reloaded = new SCLConcernStorage(file);
        reloaded.load();
        assertEquals(5001, reloaded.getConcern(101).getId());
        assertEquals(5002, reloaded.getConcern(102).getId());
        assertNull(reloaded.getConcern(999));

        // the next inspection names the same question again: the stored concern keeps its id and takes the usable flag
        SCLConcern again = concern(102, 1023, 2, true);
        reloaded.update(Arrays.asList(new SCLConcern[] { again }));
        // The stored id is copied onto the object passed in, so the caller's concern carries the
        // backend id 5002.
        assertEquals(5002, again.getId());
        // Concerns are matched by question id, so the count stays 2: the concern for 102 is
        // replaced, not added.
        assertEquals(2, reloaded.getAllConcerns().size());
        assertTrue(reloaded.getConcern(102).isUsable());
        SCLConcernStorage third = new SCLConcernStorage(file);
        third.load();
        assertTrue(third.getConcern(102).isUsable());
    }

    @Test
    public void checklistUpdateAndClearListRemoveConcerns() throws Exception {
        File dir = Files.createTempDirectory("scl").toFile();
        SCLConcernStorage storage = new SCLConcernStorage(new File(dir, "activeConcerns"));
        SCLCecklistAdapter adapter = new SCLCecklistAdapter(new File(dir, "safetyChecklist"));
        // The first update runs over empty storage, so there is nothing to clear and the returned
        // collection is empty.
        assertTrue(adapter.update(checklist(new int[] { 101, 102, 103 }), storage).isEmpty());
        storage.update(Arrays.asList(new SCLConcern[] { concern(101, 1012, 1, true), concern(102, 1023, 2, false),
                concern(103, 1032, 1, true) }));

        // question 102 is no longer in the checklist: its concern is cleared and given back for the clear event
        Collection cleared = adapter.update(checklist(new int[] { 101, 103 }), storage);
        assertEquals(1, cleared.size());
        assertEquals(102, ((SCLConcern) cleared.iterator().next()).getSclQuestionId());
        assertEquals(Arrays.asList(new Integer[] { new Integer(101), new Integer(103) }), questionIds(storage));
        // The adapter now holds the new two-question checklist.
        assertEquals(2, adapter.getChecklist().getQuestions().size());
        // the same checklist again changes nothing
        assertTrue(adapter.update(checklist(new int[] { 101, 103 }), storage).isEmpty());

        // a clear list from the backend (scl_clear)
        storage.clearConcerns(Arrays.asList(new SCLConcern[] { concern(101, 1012, 1, true) }));
        SCLConcernStorage reloaded = new SCLConcernStorage(new File(dir, "activeConcerns"));
        reloaded.load();
        assertEquals(Arrays.asList(new Integer[] { new Integer(103) }), questionIds(reloaded));
    }

    /**
     * Probes question ids 0 to 999 in ascending order, so the list comes out sorted. Concerns
     * whose ids fall outside that range are not found.
     */
    private static List questionIds(SCLConcernStorage storage) {
        List ids = new ArrayList();
        for (int q = 0; q < 1000; q++) {
            if (storage.getConcern(q) != null) {
                ids.add(new Integer(q));
            }
        }
        return ids;
    }

    /**
     * Builds a concern with the question, response, level and usable flag given. Its own id stays
     * unset until an inspection response supplies one.
     */
    private static SCLConcern concern(int questionId, int responseId, int level, boolean usable) {
        SCLConcern concern = new SCLConcern();
        concern.setSclQuestionId(questionId);
        concern.setSclResponseId(responseId);
        concern.setConcernLevel(level);
        concern.setUsable(usable);
        return concern;
    }

    private static SCLConcernResponse concernResponse(long id, int questionId) {
        SCLConcernResponse response = new SCLConcernResponse();
        response.setId(id);
        response.setSclQuestionId(questionId);
        return response;
    }

    /**
     * Each question gets a single Yes response with id question * 10 + 1, for example 1011 for
     * question 101.
     */
    private static SCLChecklist checklist(int[] questionIds) {
        SCLChecklist checklist = new SCLChecklist();
        checklist.setId(7);
        checklist.setName("check");
        for (int i = 0; i < questionIds.length; i++) {
            SCLQuestion question = new SCLQuestion();
            question.setId(questionIds[i]);
            question.setQuestionText("question " + questionIds[i]);
            SCLResponse yes = new SCLResponse();
            yes.setId(questionIds[i] * 10 + 1);
            yes.setText("Yes");
            yes.setDriverMessage("");
            question.addResponse(yes);
            checklist.addQuestion(question);
        }
        return checklist;
    }
}
