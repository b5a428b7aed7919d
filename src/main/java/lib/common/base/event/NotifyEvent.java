package lib.common.base.event;

/**
 * Asks the main screen to show the mine page with the full note list.
 */
public class NotifyEvent extends BaseEvent {
}
