package net.velrefen.mp3.naruto;

final class Audio329150$18
  implements Runnable
{
  final Audio329150 this$0;
  final AudioItem val$a;

  Audio329150$18(Audio329150 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    // This shows the info dialog with only the item's title and description. Unlike the loaded
    // path, access$5600 runs before the fields are set.
    this.this$0.removeDialog(3);
    Audio329150.access$5400(this.this$0);
    Audio329150.access$5600(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio329150.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
