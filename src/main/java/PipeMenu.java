/**
 * Wraps a sound player for the game screen. loadSounds creates the player and loads two fixed
 * entries, so it must run before every method except stopSound. loadLevelMusic swaps in one track
 * for each known level id. The play methods queue an id only when it isn't already playing, and
 * apply the game's soundOn flag first.
 */
public class PipeMenu implements Config, PipeTables {
   private Menu player;
   public GameScreen game;

   public PipeMenu(GameScreen game) {
      this.game = game;
   }

   public void loadSounds() {
      this.player = new SoundPlayer(this.game, 12);
      this.player.loadPlayer(0, 60426, -1, 0);
      this.player.loadPlayer(11, 60423, 1, 0);
   }

   public void loadLevelMusic(int id) {
      // Clears slots 6 to 10 first, so only the new level's track stays loaded; ids other than
      // 1–4, 6 and 7 leave no level track loaded.
      this.unloadLevelMusic();
      switch(id) {
      case 1:
      case 2:
         this.player.loadPlayer(6, 60421, -1, 0);
         break;
      case 3:
      case 4:
         this.player.loadPlayer(9, 60424, -1, 0);
         break;
      case 6:
         this.player.loadPlayer(8, 60422, -1, 0);
         break;
      case 7:
         this.player.loadPlayer(10, 60420, -1, 0);
      }

   }

   public void unloadLevelMusic() {
      this.player.unload(6);
      this.player.unload(9);
      this.player.unload(7);
      this.player.unload(8);
      this.player.unload(10);
   }

   public void playGated(int id) {
      // Plays whenever awaitingAuth is set; otherwise only id 0 gets through, and only once
      // menuReady is set.
      if (this.game.awaitingAuth || id == 0) {
         if (this.game.awaitingAuth || this.game.menuReady || id != 0) {
            if (!this.player.isPlaying(id)) {
               this.player.setEnabled(this.game.soundOn);
               this.player.queue(0, id);
            }

         }
      }
   }

   public void play(int id) {
      if (!this.player.isPlaying(id)) {
         this.player.setEnabled(this.game.soundOn);
         this.player.queue(0, id);
      }

   }

   public void playSimple(int id) {
      if (!this.player.isPlaying(id)) {
         this.player.setEnabled(this.game.soundOn);
         this.player.queue(0, id);
      }

   }

   public void stopSound() {
      // The player stays null until loadSounds runs, so this may be called before it.
      if (this.player != null) {
         this.player.stopCurrent(0);
      }

   }
}
