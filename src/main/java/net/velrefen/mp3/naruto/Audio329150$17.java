package net.velrefen.mp3.naruto;

final class Audio329150$17
  implements TrackInfoCallback
{
  final Audio329150 this$0;
  final AudioItem val$a;

  Audio329150$17(Audio329150 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the fields filled below.
    this.this$0.removeDialog(3);
    Audio329150.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    // A null result still opens the dialog, with artist, album and year blank. Title and
    // description come from the item itself.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio329150.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio329150.access$5600(this.this$0);
    this.this$0.showDialog(2);
  }
}
