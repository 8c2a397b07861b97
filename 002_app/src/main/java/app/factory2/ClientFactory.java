/*
 * Subclasses inherit createClient, which returns a new DefaultEngine on each call.
 */
package app.factory2;

import engine.DefaultEngine;
import engine.Engine;

public abstract class ClientFactory {

    public Engine createClient(){
        return new DefaultEngine();
    }
}
