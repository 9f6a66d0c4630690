package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * Workflow state kept on a request. fetchValueForWorkFlow is present while a workflow is fetching
 * record values.
 */
public class WorkFlowTransientObject {

	public Optional<Boolean> fetchValueForWorkFlow = Optional.empty();
}
