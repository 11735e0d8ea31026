/*
 * Holds the MainActivity that every command in this package reads through the package-private
 * activity field or getActivity; setActivity replaces it.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.commands.maincommands;

import com.drarorex.sensemobils.management.cams.mainmanagement.controllers.MainActivity;

class BaseCommand {
    MainActivity activity;

    public BaseCommand(MainActivity activity) {
        setActivity(activity);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public MainActivity getActivity() {
        return activity;
    }

}
