package de.seldelia.infoman.scl.controller;

import de.seldelia.infoman.scl.model.SCLCecklistAdapter;
import de.seldelia.infoman.scl.model.SCLConcernStorage;
import de.seldelia.infoman.scl.model.SCLOperatorStorage;

import java.io.File;

/**
 * Test support: an SCLController of its own (the shared instance keeps its files below the working folder),
 * with the checklist, the active concerns and the operator store in a folder of the test's.
 */
public final class SCLControllers {

    /**
     * Static helper only, with no instances.
     */
    private SCLControllers() {
    }

    /**
     * @param dir folder of safetyChecklist, activeConcerns and operatorStore
     * @return a new controller on those files
     */
    public static SCLController create(File dir) {
        // The file names are the ones the tests write and read: safetyChecklist is saved by
        // SCLPersistenceUtil, and activeConcerns is read back by SCLInspectionDisplayTest.
        return new SCLController(new SCLCecklistAdapter(new File(dir, "safetyChecklist")) {
        }, new SCLConcernStorage(new File(dir, "activeConcerns")) {
        }, new SCLOperatorStorage(new File(dir, "operatorStore")));
    }
}
