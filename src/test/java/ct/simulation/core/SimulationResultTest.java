/*
 * Checks that a result's overall status is the worst of its messages' statuses. It gives OK with
 * no messages, and ERROR when an ERROR sits between a WARNING and an OK.
 */
package ct.simulation.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import ct.simulation.core.SimulationResult.Status;
import ct.simulation.core.SimulationResult.StatusMessage;

class SimulationResultTest {

	@Test
	void overallStatusIsTheWorstOfItsMessages() {
		assertEquals(Status.OK, new SimulationResult(List.of()).getOverallStatus());
		assertEquals(Status.ERROR, new SimulationResult(List.of(new StatusMessage(Status.WARNING, "w"),
				new StatusMessage(Status.ERROR, "e"), new StatusMessage(Status.OK, "o"))).getOverallStatus());
	}
}
