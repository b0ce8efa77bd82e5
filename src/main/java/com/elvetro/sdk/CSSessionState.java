package com.elvetro.sdk;

/**
 * Enumeration CSSessionState defines the states of a session's lifecycle.
 * {@link #onEvent(CSSessionStateEvent)} returns the state that follows an event.
 */
public enum CSSessionState {

    /**
     * The session has not been validated yet.
     */
    Unknown {
        @Override
        public CSSessionState onEvent(CSSessionStateEvent event) {
            // Every state returns itself for any event it does not list.
            CSSessionState newState = CSSessionState.Unknown;
            switch (event) {
                case ValidateSuccess: newState = CSSessionState.ValidAuth;
                    break;
                case ValidateFailure: newState = CSSessionState.InvalidAuth;
                    break;
                default:
            }

            return newState;
        }
    },

    /**
     * Auth is invalid. We go into this state upon a {@link CSSessionStateEvent#ValidateFailure} event.
     */
    InvalidAuth {
        @Override
        public CSSessionState onEvent(CSSessionStateEvent event) {
            // The only way out of InvalidAuth is a successful validation.
            CSSessionState newState = CSSessionState.InvalidAuth;
            switch (event) {
                case ValidateSuccess: newState = CSSessionState.ValidAuth;
                    break;
                default:
            }

            return newState;
        }
    },

    /**
     * The session's credentials have been validated successfully. From this state a tracking
     * identifier can be registered.
     */
    ValidAuth {
        @Override
        public CSSessionState onEvent(CSSessionStateEvent event) {
            CSSessionState newState = CSSessionState.ValidAuth;
            switch (event) {
                case ValidateFailure: newState = CSSessionState.InvalidAuth;
                    break;
                // A tracking identifier can only be registered from ValidAuth; Unknown and
                // InvalidAuth ignore RegisterSuccess.
                case RegisterSuccess: newState = CSSessionState.Registered;
                    break;

                default:
            }

            return newState;
        }
    },

    /**
     * A tracking identifier is registered. A started trip or a non-empty trips list moves the
     * session to {@link CSSessionState#Tracking}.
     */
    Registered {
        @Override
        public CSSessionState onEvent(CSSessionStateEvent event) {
            CSSessionState newState = CSSessionState.Registered;
            switch (event) {
                case ValidateFailure: newState = CSSessionState.InvalidAuth;
                    break;
                case UnregisterSuccess: newState = CSSessionState.ValidAuth;
                    break;
                // A non-empty trips list counts the same as a started trip.
                case TripsListNotEmpty: // deliberate fall through
                case StartTripSuccess:  newState = CSSessionState.Tracking;
                    break;
                default:
            }

            return newState;
        }
    },

    /**
     * The user has at least one active trip.
     */
    Tracking {
        @Override
        public CSSessionState onEvent(CSSessionStateEvent event) {
            CSSessionState newState = CSSessionState.Tracking;
            switch (event) {
                // A validation failure overrides every other state, including Tracking, and moves
                // to InvalidAuth.
                case ValidateFailure:   newState = CSSessionState.InvalidAuth;
                    break;
                // Registering again while tracking drops back to Registered, as do an empty trips
                // list, a completed trip or a cancelled trip.
                case RegisterSuccess:   newState = CSSessionState.Registered;
                    break;
                case UnregisterSuccess: newState = CSSessionState.ValidAuth;
                    break;
                case TripsListEmpty:    newState = CSSessionState.Registered;
                    break;
                case CompleteTripSuccess: newState = CSSessionState.Registered;
                    break;
                case CancelTripSuccess: newState = CSSessionState.Registered;
                    break;
                default:
            }

            return newState;
        }
    };

    public abstract CSSessionState onEvent(CSSessionStateEvent event);
}
