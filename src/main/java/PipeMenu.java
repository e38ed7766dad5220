public class PipeMenu implements Config, PipeTables {
   private Menu menu;
   public GameScreen game;

   public PipeMenu(GameScreen game) {
      this.game = game;
   }

   public void createMenu() {
      this.menu = new SoundPlayer(this.game, 12);
      this.menu.loadPlayer(0, 60426, -1, 0);
      this.menu.loadPlayer(11, 60423, 1, 0);
   }

   public void updateMenu(int id) {
      this.clearMenuItems();
      switch(id) {
      case 1:
      case 2:
         this.menu.loadPlayer(6, 60421, -1, 0);
         break;
      case 3:
      case 4:
         this.menu.loadPlayer(9, 60424, -1, 0);
         break;
      case 6:
         this.menu.loadPlayer(8, 60422, -1, 0);
         break;
      case 7:
         this.menu.loadPlayer(10, 60420, -1, 0);
      }

   }

   public void clearMenuItems() {
      this.menu.unload(6);
      this.menu.unload(9);
      this.menu.unload(7);
      this.menu.unload(8);
      this.menu.unload(10);
   }

   public void addGatedItem(int id) {
      if (this.game.awaitingAuth || id == 0) {
         if (this.game.awaitingAuth || this.game.menuReady || id != 0) {
            if (!this.menu.isPlaying(id)) {
               this.menu.setEnabled(this.game.gameOver);
               this.menu.queue(0, id);
            }

         }
      }
   }

   public void addPlainItem(int id) {
      if (!this.menu.isPlaying(id)) {
         this.menu.setEnabled(this.game.gameOver);
         this.menu.queue(0, id);
      }

   }

   public void addSimpleItem(int id) {
      if (!this.menu.isPlaying(id)) {
         this.menu.setEnabled(this.game.gameOver);
         this.menu.queue(0, id);
      }

   }

   public void clearMenu() {
      if (this.menu != null) {
         this.menu.stopCurrent(0);
      }

   }
}
