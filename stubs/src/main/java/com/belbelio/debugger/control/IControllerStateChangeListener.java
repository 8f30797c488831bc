package com.belbelio.debugger.control;

/*
 * Stand-in for the IDE-side connection controller, a host that this machine lacks: told each time a
 * controller's state is set.
 */
public interface IControllerStateChangeListener {

    void controllerStateChanged(ControllerState state);
}
