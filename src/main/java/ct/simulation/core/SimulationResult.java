/*
 * Holds a run's status messages and derives the overall status as the most severe one.
 */
package ct.simulation.core;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

public class SimulationResult {
	public enum Status {
		OK, WARNING, ERROR;

		/**
		 * Severity follows declaration order OK < WARNING < ERROR, so reordering the constants
		 * changes it.
		 */
		public boolean isWorseThan(Status s) {
			return this.ordinal() > s.ordinal();
		}
	}

	public static class StatusMessage {
		public Status status;
		public String message;

		public StatusMessage(Status status, String message) {
			this.status = status;
			this.message = message;
		}
	}

	private List<StatusMessage> statusMessages;

	public SimulationResult(List<StatusMessage> statusMessages) {
		// Null is rejected; the list is wrapped read-only, not copied.
		Preconditions.checkArgument(statusMessages != null);
		this.statusMessages = Collections.unmodifiableList(statusMessages);
	}

	public Status getOverallStatus() {
		// Starts at OK and keeps the worst seen: WARNING, OK, ERROR yields ERROR, and an empty
		// list yields OK.
		Status status = Status.OK;
		for (StatusMessage msg : statusMessages) {
			if (msg.status.isWorseThan(status)) {
				status = msg.status;
			}
		}
		return status;
	}

	public List<StatusMessage> getStatusMessages() {
		return statusMessages;
	}
}
