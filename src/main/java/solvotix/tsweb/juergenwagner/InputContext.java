/*
 * Bundles one instance each of eleven handler objects with an integer mode, so code holding the
 * context reaches every handler through its getters. The constructor creates all handlers, reset()
 * asks each to reset itself in a fixed order while leaving mode alone, and release() drops every
 * handler reference. The getters hand out the stored instances themselves, so state built up in a
 * handler is shared by all callers.
 */
package solvotix.tsweb.juergenwagner;

import solvotix.tsweb.juergenwagner.handlers.BufferStage;
import solvotix.tsweb.juergenwagner.handlers.Decoder;
import solvotix.tsweb.juergenwagner.handlers.Dispatcher;
import solvotix.tsweb.juergenwagner.handlers.EventSink;
import solvotix.tsweb.juergenwagner.handlers.FilterStage;
import solvotix.tsweb.juergenwagner.handlers.InputFilter;
import solvotix.tsweb.juergenwagner.handlers.Listener;
import solvotix.tsweb.juergenwagner.handlers.Mapper;
import solvotix.tsweb.juergenwagner.handlers.Recorder;
import solvotix.tsweb.juergenwagner.handlers.Tracker;
import solvotix.tsweb.juergenwagner.handlers.Translator;

final class InputContext {
    private BufferStage bufferStage;
    private Decoder decoder;
    private Dispatcher dispatcher;
    private EventSink eventSink;
    private FilterStage filterStage;
    private InputFilter inputFilter;
    private Listener listener;
    /**
     * Plain integer that callers set and read; nothing here interprets it, and neither reset() nor
     * release() changes it.
     */
    private int mode;
    private Recorder recorder;
    private Translator translator;
    private Mapper mapper;
    private Tracker tracker;

    /**
     * Clears all eleven handler references but not mode. Afterwards every getter returns null and
     * reset() would throw NullPointerException, so release must be the last call on a context.
     */
    public final void release() {
        this.bufferStage = null;
        this.translator = null;
        this.filterStage = null;
        this.mapper = null;
        this.inputFilter = null;
        this.tracker = null;
        this.eventSink = null;
        this.decoder = null;
        this.dispatcher = null;
        this.listener = null;
        this.recorder = null;
    }

    /**
     * Nulls every field, then builds a fresh instance of each handler, so a new context starts
     * with mode 0 and no null handlers.
     */
    public InputContext() {
        this.mode = 0;
        this.bufferStage = null;
        this.translator = null;
        this.filterStage = null;
        this.mapper = null;
        this.inputFilter = null;
        this.tracker = null;
        this.eventSink = null;
        this.decoder = null;
        this.dispatcher = null;
        this.listener = null;
        this.recorder = null;
        this.bufferStage = new BufferStage();
        this.translator = new Translator();
        this.filterStage = new FilterStage();
        this.mapper = new Mapper();
        this.inputFilter = new InputFilter();
        this.tracker = new Tracker();
        this.eventSink = new EventSink();
        this.decoder = new Decoder();
        this.dispatcher = new Dispatcher();
        this.listener = new Listener();
        this.recorder = new Recorder();
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final BufferStage getBufferStage() {
        return this.bufferStage;
    }

    public final Translator getTranslator() {
        return this.translator;
    }

    public final FilterStage getFilterStage() {
        return this.filterStage;
    }

    public final Mapper getMapper() {
        return this.mapper;
    }

    public final InputFilter getInputFilter() {
        return this.inputFilter;
    }

    public final Tracker getTracker() {
        return this.tracker;
    }

    public final EventSink getEventSink() {
        return this.eventSink;
    }

    public final Decoder getDecoder() {
        return this.decoder;
    }

    public final Dispatcher getDispatcher() {
        return this.dispatcher;
    }

    public final Listener getListener() {
        return this.listener;
    }

    public final Recorder getRecorder() {
        return this.recorder;
    }

    /**
     * Calls reset on each handler in the same order the constructor creates them; valid only until
     * release() has run.
     */
    public final void reset() {
        this.bufferStage.reset();
        this.translator.reset();
        this.filterStage.reset();
        this.mapper.reset();
        this.inputFilter.reset();
        this.tracker.reset();
        this.eventSink.reset();
        this.decoder.reset();
        this.dispatcher.reset();
        this.listener.reset();
        this.recorder.reset();
    }
}
