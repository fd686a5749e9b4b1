/*
 * Wraps the control type fixed at construction; isExecute and isOccupation test it, so a null type
 * makes both false.
 */
package kd.epm.eb.control.impl.model;

import kd.epm.eb.control.eums.ControlTypeEnum;

/**
 * What a control run books.
 */
public class ControlManager {

    private final ControlTypeEnum controlType;

    public ControlManager(ControlTypeEnum controlType) {
        this.controlType = controlType;
    }

    public boolean isExecute() {
        return controlType == ControlTypeEnum.EXECUTE;
    }

    public boolean isOccupation() {
        return controlType == ControlTypeEnum.OCCUPATION;
    }
}
