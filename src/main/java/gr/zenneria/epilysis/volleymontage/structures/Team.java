package gr.zenneria.epilysis.volleymontage.structures;

import java.io.Serializable;

public class Team implements Serializable, Cloneable{

    public static final String TAG = "GAME";

    public String name;                                     // team's name.
    public int set;                                         // Number of sets won.
    public int score;                                       // number of points (0, 1, 2, 3,...)
    public int setter_position;                             // number of player on court starting from 1 to play as the setter.
    public int attack_from_position;                              // number of position for the player to attack from.
    public boolean court_up;
    public boolean is_serving;

    public Team(String name, boolean court_up, boolean is_serving){
        this.name = name;
        this.court_up = court_up;
        this.is_serving = is_serving;

        // attack_from_position starts at 0, which GameState reads as this team not attacking.
        Initialize();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy; all fields are primitives or String, so the copy is independent in
        // practice.
        return super.clone();
    }

    private void Initialize(){
        setter_position = 1;
    }

    // rotates the setter position down by one, wrapping from 1 back to 6
    public int RotateSetter(){
        this.setter_position--;
        // Example: 1 becomes 6 and 6 becomes 5; any value at or below zero also resets to 6.
        if(this.setter_position <= 0) this.setter_position = 6;
        return this.setter_position;
    }

    private static final long serialVersionUID = 8247277902180590725L;

}
